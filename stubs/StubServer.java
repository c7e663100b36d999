/*
 * Stand-in, not the real service: a small game server and highscore server for running and testing
 * the MIDlet on this machine. It speaks the packet protocol of GameClient over HTTP POST /session
 * and the highscore protocol of GameCanvas2.submitScore over POST /highscore. Billing always answers
 * unpaid (the trial terms, or a refusal); only a test sets paid.
 *
 * Run: java stubs/StubServer.java [port] [packs folder]   (defaults: 80, stubs/packs)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class StubServer {
    // Billing answers unpaid; nothing but a test sets this
    static boolean paid;
    static final int TRIAL_PLAYS = 3;
    static final byte[] HIGHSCORE_KEY = "SECRET_KEY_PLACEHOLDER".getBytes();

    static class User {
        int id;
        String key;
        long seed;
        int playsLeft = TRIAL_PLAYS;
        String uploadName;
        String pendingPack;
    }

    static class Profile {
        long id;
        String scope;
        String name;
        long points;
        byte[] data;
    }

    static class Score {
        String name;
        String score;
        String uid;
    }

    final File packs;
    final Random random = new Random();
    final Map<String, User> usersByKey = new HashMap<>();
    final Map<Integer, User> usersById = new HashMap<>();
    final List<Profile> profiles = new ArrayList<>();
    final Map<String, List<Score>> scores = new HashMap<>();

    StubServer(File packs) {
        this.packs = packs;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        start(port, new File(args.length > 1 ? args[1] : "stubs/packs"));
        System.out.println("stub server on port " + port);
    }

    static StubServer start(int port, File packs) throws IOException {
        StubServer stub = new StubServer(packs);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/session", stub::session);
        http.createContext("/highscore", stub::highscore);
        http.start();
        return stub;
    }

    static void reply(HttpExchange ex, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    // A request is a packet count, then packets: marker, length, type, sequence, user id, payload
    synchronized void session(HttpExchange ex) throws IOException {
        DataInputStream in = new DataInputStream(ex.getRequestBody());
        int count = in.readUnsignedByte();
        List<byte[]> replies = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            in.readByte();
            byte[] payload = new byte[in.readUnsignedShort()];
            byte type = in.readByte();
            byte seq = in.readByte();
            int userId = in.readInt();
            in.readFully(payload);
            handle(type, seq, usersById.get(userId), payload, replies);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(replies.size());
        for (byte[] packet : replies) {
            body.write(packet);
        }
        reply(ex, body.toByteArray());
    }

    interface Payload {
        void write(DataOutputStream out) throws IOException;
    }

    static byte[] packet(int type, byte seq, int userId, Payload payload) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        payload.write(new DataOutputStream(data));
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(packet);
        out.writeByte(1);
        out.writeShort(data.size());
        out.writeByte(type);
        out.writeByte(seq);
        out.writeInt(userId);
        data.writeTo(out);
        return packet.toByteArray();
    }

    static byte[] refusal(byte seq, String title, String text) throws IOException {
        return packet(50, seq, 0, out -> {
            out.writeShort(3001);
            out.writeUTF(title);
            out.writeUTF(text);
        });
    }

    static byte[] bytesPacket(byte seq, byte[] bytes) throws IOException {
        return packet(32, seq, 0, out -> {
            out.writeInt(bytes.length);
            out.write(bytes);
        });
    }

    static byte[] ack(byte seq) throws IOException {
        return packet(45, seq, 0, out -> out.writeLong(System.currentTimeMillis()));
    }

    void handle(byte type, byte seq, User user, byte[] payload, List<byte[]> replies) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        if (type == 20) {
            replies.addAll(handshake(seq, in));
            return;
        }
        if (user == null) {
            replies.add(packet(50, seq, 0, out -> {
                out.writeShort(1001);
                out.writeUTF("Session unknown");
                out.writeUTF("Please sign on again");
            }));
            return;
        }
        switch (type) {
            case 60: {
                String what = in.readUTF();
                if (what.equals("PACKS")) {
                    replies.add(packList(seq));
                } else if (paid || user.playsLeft > 0) {
                    user.playsLeft--;
                    replies.add(ack(seq));
                } else {
                    replies.add(refusal(seq, "Trial over", "Buy the game to play on"));
                }
                break;
            }
            case 61:
                // Asked to start the paid terms: unpaid, the trial terms stand
                replies.add(paid ? ack(seq) : terms(seq, user));
                break;
            case 63:
                replies.add(paid ? ack(seq) : refusal(seq, "Payment refused", "Billing is not available"));
                break;
            case 32: {
                byte kind = in.readByte();
                String name = in.readUTF();
                long id = in.readLong();
                if (kind == 1) {
                    for (Profile p : profiles) {
                        if (p.id == id) {
                            replies.add(bytesPacket(seq, p.data));
                        }
                    }
                } else if (new File(packs, name + ".pack").isFile()) {
                    replies.add(bytesPacket(seq, Files.readAllBytes(new File(packs, name + ".pack").toPath())));
                } else if (new File(packs, name + ".paid").isFile()) {
                    user.pendingPack = name;
                    replies.add(billingAnswers(seq, name));
                }
                break;
            }
            case 43:
                if (!paid || user.pendingPack == null) {
                    replies.add(refusal(seq, "Payment refused", "Billing is not available"));
                } else {
                    replies.add(bytesPacket(seq, Files.readAllBytes(new File(packs, user.pendingPack + ".paid").toPath())));
                    user.pendingPack = null;
                }
                break;
            case 21:
                user.uploadName = in.readUTF();
                break;
            case 29:
                replies.add(upload(seq, user, payload));
                break;
            case 30:
                replies.add(profileList(seq, in.readUTF()));
                break;
            default:
                break;
        }
    }

    // Answers with the user's session key and seed, then the billing terms: a trial of some plays
    List<byte[]> handshake(byte seq, DataInputStream in) throws IOException {
        in.readShort();
        String key = in.readUTF();
        User user = usersByKey.get(key);
        if (user == null) {
            user = new User();
            user.id = usersById.size() + 1;
            StringBuilder made = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                made.append((char) ('a' + random.nextInt(26)));
            }
            user.key = made.toString();
            usersByKey.put(user.key, user);
            usersById.put(user.id, user);
        }
        user.seed = random.nextLong();
        User u = user;
        List<byte[]> replies = new ArrayList<>();
        replies.add(packet(20, seq, u.id, out -> {
            out.writeUTF(u.key);
            out.writeUTF("");
            out.writeInt(0);
            out.writeLong(u.seed);
        }));
        replies.add(terms(seq, u));
        return replies;
    }

    // Billing terms: a trial (mode 0) with the plays the user has left
    static byte[] terms(byte seq, User user) throws IOException {
        return packet(28, seq, user.id, out -> {
            out.writeLong(System.currentTimeMillis());
            out.writeShort(1);
            out.writeByte(2);
            out.writeByte(4);
            out.writeByte(0);
            out.writeUTF(String.valueOf(paid ? 99 : Math.max(user.playsLeft, 0)));
        });
    }

    File[] packFiles() {
        File[] files = packs.listFiles((dir, name) -> name.endsWith(".pack") || name.endsWith(".paid"));
        return files == null ? new File[0] : files;
    }

    // One record a pack: its id (the file's time), its name and the space it needs
    byte[] packList(byte seq) throws IOException {
        File[] files = packFiles();
        return packet(43, seq, 0, out -> {
            out.writeByte(0);
            out.writeUTF("Packs");
            out.writeUTF("");
            out.writeInt(0);
            out.writeShort(files.length);
            for (File f : files) {
                out.writeLong(f.lastModified());
                out.writeUTF(f.getName().substring(0, f.getName().length() - 5));
                out.writeInt(4);
                out.writeInt((int) f.length());
            }
        });
    }

    static byte[] billingAnswers(byte seq, String name) throws IOException {
        return packet(43, seq, 0, out -> {
            out.writeByte(1);
            out.writeUTF(name);
            out.writeUTF("This pack is paid. Choose:");
            out.writeInt(0);
            out.writeShort(2);
            String[] answers = {"Buy " + name, "Rent " + name + " for a day"};
            for (int i = 0; i < answers.length; i++) {
                out.writeLong(i + 1);
                out.writeUTF(answers[i]);
                out.writeInt(0);
            }
        });
    }

    // The profile comes masked the way GameClient.encrypt masks it; the same mask unmasks it
    byte[] upload(byte seq, User user, byte[] payload) throws IOException {
        byte[] key = user.key.getBytes();
        long l = user.seed + user.id + seq;
        for (int i = 0; i < payload.length; i++) {
            l = (0x5deece66dL * l + 17L) & 0xffffffffffffL;
            payload[i] ^= ((byte) l ^ key[i % key.length]);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        Profile p = new Profile();
        p.id = profiles.size() + 1;
        p.scope = in.readUTF();
        in.readUTF();
        p.points = in.readLong();
        in.readShort();
        in.readUTF();
        p.data = new byte[in.readInt()];
        in.readFully(p.data);
        p.name = user.uploadName;
        profiles.add(p);
        return packet(29, seq, 0, out -> out.writeInt(profiles.size()));
    }

    // The profiles of a scope, best first: rank, name and points, and the id to fetch each by
    byte[] profileList(byte seq, String scope) throws IOException {
        List<Profile> list = new ArrayList<>();
        for (Profile p : profiles) {
            if (p.scope.equals(scope)) {
                list.add(p);
            }
        }
        list.sort((a, b) -> Long.compare(b.points, a.points));
        return packet(30, seq, 0, out -> {
            out.writeUTF(scope);
            out.writeUTF("profile");
            out.writeShort(list.size());
            for (int i = 0; i < list.size(); i++) {
                Profile p = list.get(i);
                out.writeInt(i + 1);
                out.writeInt(0);
                out.writeUTF(p.name);
                out.writeLong(p.points);
                out.writeShort(1);
                out.writeUTF("profile");
                out.writeLong(p.id);
            }
        });
    }

    // type 1 submits a score, 2 asks for the list; the fields after the codes come XOR-masked
    synchronized void highscore(HttpExchange ex) throws IOException {
        byte[] request = ex.getRequestBody().readAllBytes();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        int type = in.readInt();
        in.readUTF();
        String game = in.readUTF();
        for (int i = request.length - in.available(); i < request.length; i++) {
            request[i] ^= HIGHSCORE_KEY[i % HIGHSCORE_KEY.length];
        }
        Map<String, String> fields = new HashMap<>();
        while (in.available() > 0) {
            fields.put(in.readUTF(), in.readUTF());
        }
        List<Score> list = scores.computeIfAbsent(game, g -> new ArrayList<>());
        if (type == 1) {
            Score s = new Score();
            s.name = fields.get("playerName");
            s.score = fields.get("score");
            s.uid = fields.get("ep-ms-uid");
            list.add(s);
            list.sort((a, b) -> Long.compare(Long.parseLong(b.score), Long.parseLong(a.score)));
        }
        int rank = -1;
        for (int i = 0; i < list.size() && rank == -1; i++) {
            if (list.get(i).uid != null && list.get(i).uid.equals(fields.get("ep-ms-uid"))) {
                rank = i + 1;
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeLong(System.currentTimeMillis());
        out.writeInt(1);
        out.writeInt(rank);
        out.writeUTF(game);
        int count = Math.min(list.size(), 10);
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeUTF(list.get(i).name);
            out.writeUTF(list.get(i).score);
        }
        reply(ex, body.toByteArray());
    }
}
