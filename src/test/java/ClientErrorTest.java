/*
 * Signs on against the stub server, then feeds two packets straight to GameClient.handlePacket. An
 * error packet of type 50 must open the info screen with its title and with its message followed
 * by the sequence and code. A redirect of type 40 must make the next request go to the new host,
 * port and path, and the failure there must name that address.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;

import org.junit.Test;

public class ClientErrorTest {

    // A packet as GameClient.handlePacket takes it: type, sequence, user id, payload
    static byte[] packet(int type, int seq, ByteArrayOutputStream payload) throws Exception {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(p);
        out.writeByte(type);
        out.writeByte(seq);
        // The user id is 0; the payload is copied after the header unchanged.
        out.writeInt(0);
        payload.writeTo(out);
        return p.toByteArray();
    }

    @Test
    public void aServerErrorIsShownAndARedirectMovesTheClient() throws Exception {
        StubServer.start(80, new File("stubs/packs"));
        Emulator.start("game.jad");
        Emulator.passIntro(false);
        Emulator.await("signed on", () -> GameCanvas2.savedFlags == 0);
        ByteArrayOutputStream error = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(error);
        // The error payload is a code followed by a title and a message.
        out.writeShort(3001);
        out.writeUTF("Server busy");
        out.writeUTF("Try later");
        GameClient.handlePacket(packet(50, 9, error));
        assertSame(GameCanvas2.infoScreen, GameCanvas2.currentScreen);
        assertEquals("Server busy", GameCanvas2.infoScreen.title);
        // Expects the message, sequence 9 and code 3001 joined by dashes.
        assertTrue(GameCanvas2.infoScreen.lines[0].startsWith("Try later-9-3001"));

        ByteArrayOutputStream moved = new ByteArrayOutputStream();
        out = new DataOutputStream(moved);
        out.writeByte(1);
        out.writeUTF("127.0.0.1");
        out.writeShort(80);
        out.writeUTF("/moved");
        GameClient.handlePacket(packet(40, 9, moved));
        // Choosing option 1 on the model's screen makes a request, which now goes to the
        // redirected address.
        OnlineTest.chooseOnModel(1);
        Emulator.await("failure at the new place", () -> GameCanvas2.currentScreen == GameCanvas2.infoScreen
                && String.join(" ", GameCanvas2.infoScreen.lines).contains("127.0.0.1:80/moved"));
    }
}
