/*
 * Tests the online flows against a StubServer on port 80 that serves packs from stubs/packs: the
 * pack catalogue, free and paid packs, profile upload and listing, trial plays and billing
 * commands. start waits for the server's billing terms, then the tests drive screens through
 * chooseOnModel and chooseOnScreen, which set a selection and confirm it with the left soft key.
 * All tests share one emulator and one server, so a pack installed, a profile uploaded or a play
 * counted in one test is still there for the later ones.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

public class OnlineTest {
    private static String[] t;
    /**
     * Kept so tests can read what the server stored, such as uploaded profiles and the plays left
     * to each user.
     */
    private static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = StubServer.start(80, new File("stubs/packs"));
        Emulator.start("game.jad");
        Emulator.passIntro(false);
        Emulator.await("billing terms", () -> GameCanvas2.savedFlags == 0);
        // savedFlags is forced to -1 before reloading, so reading 0 again can only come from
        // storage; savedRank must then hold the server's trial plays.
        GameCanvas2.savedFlags = -1;
        GameCanvas2.loadGameState(0);
        assertEquals("the server's trial, saved", 0, GameCanvas2.savedFlags);
        assertEquals(StubServer.TRIAL_PLAYS, GameCanvas2.savedRank);
        t = GameCanvas2.texts;
    }

    /**
     * Forces state 100 and the model screen rather than navigating there, so an item can be chosen
     * whatever screen the previous test ended on; PaidTest reuses this and the two helpers below.
     */
    static void chooseOnModel(int item) throws Exception {
        GameCanvas2.state = 100;
        GameCanvas2.setScreen(Config.defaultMenu);
        Config.defaultMenu.selectedIndex = item;
        Emulator.press(Emulator.LEFT_SOFT);
    }

    /**
     * Sets the index directly instead of pressing down, then confirms with the left soft key.
     */
    static void chooseOnScreen(InfoScreen screen, int index) throws Exception {
        screen.selectedIndex = index;
        Emulator.press(Emulator.LEFT_SOFT);
    }

    /**
     * Finds an item by its text, since the catalogue's order follows the server's file listing,
     * whose order File.listFiles does not fix; an item that is absent fails the test with its
     * name.
     */
    static int indexOf(String[] items, String item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(item)) {
                return i;
            }
        }
        throw new AssertionError(item + " not listed");
    }

    @Test
    public void aFreePackIsSavedListedAsInstalledAndAnnounced() throws Exception {
        chooseOnModel(0);
        Emulator.await("catalogue", () -> GameCanvas2.currentScreen == GameCanvas2.listScreen);
        // Three entries are expected, History and Science among them.
        assertEquals(3, GameCanvas2.listScreen.items.length);
        chooseOnScreen(GameCanvas2.listScreen, indexOf(GameCanvas2.listScreen.items, "History"));
        Emulator.await("announcement", () -> GameCanvas2.currentScreen == GameCanvas2.linkScreen);
        assertEquals(t[143], GameCanvas2.linkScreen.title);
        // The installed pack must be byte for byte the file the server sent.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/packs/History.pack")), GameCanvas2.loadProfileBytes("History"));
        // Emptying qpackList and reloading proves the installed list was written to storage, not
        // just kept in memory.
        GameCanvas2.qpackList.removeAllElements();
        GameCanvas2.loadGameState(0);
        assertTrue("the installed list is saved", GameCanvas2.qpackList.contains("History"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertSame(Config.defaultMenu, GameCanvas2.currentScreen);

        // The catalogue opened again must show one entry fewer, since History is now installed.
        chooseOnModel(0);
        Emulator.await("catalogue", () -> GameCanvas2.currentScreen == GameCanvas2.listScreen && GameCanvas2.listScreen.items.length == 2);

        // New game then offers the installed packs: choosing one plays it, the second soft key removes it
        newGameToPackChooser();
        // The chooser lists t[206] first and the installed packs after it, so History sits at
        // index 1.
        assertArrayEquals(new String[]{t[206], "History"}, GameCanvas2.installedScreen.items);
        chooseOnScreen(GameCanvas2.installedScreen, 1);
        // Choosing a pack must load its stored bytes into savedBlob and leave clientState at 7.
        assertArrayEquals(GameCanvas2.loadProfileBytes("History"), GameCanvas2.savedBlob);
        assertEquals(7, GameCanvas2.clientState);
        newGameToPackChooser();
        GameCanvas2.installedScreen.selectedIndex = 1;
        Emulator.press(Emulator.RIGHT_SOFT);
        // After removal the pack is gone from both the list and storage, and the chooser keeps
        // only t[206].
        assertFalse(GameCanvas2.qpackList.contains("History"));
        assertEquals(null, GameCanvas2.loadProfileBytes("History"));
        assertArrayEquals(new String[]{t[206]}, GameCanvas2.installedScreen.items);
    }

    /**
     * Starts a new game, types a one-letter name with key code 50, the MIDP code of the keypad 2
     * key, and accepts it with the left soft key, then waits for the pack chooser.
     */
    static void newGameToPackChooser() throws Exception {
        GameCanvas2.setMenu(GameCanvas2.mainMenu);
        Emulator.choose(t[150]);
        Emulator.press(50);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.await("pack chooser", () -> GameCanvas2.currentScreen == GameCanvas2.installedScreen);
    }

    @Test
    public void aPaidPackShowsItsBillingAnswersAndTheChoiceIsRefused() throws Exception {
        chooseOnModel(0);
        Emulator.await("catalogue", () -> GameCanvas2.currentScreen == GameCanvas2.listScreen);
        // Science is a paid pack, so instead of the pack the server answers with billing choices
        // on detailScreen.subInfo; the stub refuses payment unless StubServer.paid is set, so the
        // first choice ends on the refusal and nothing is installed.
        chooseOnScreen(GameCanvas2.listScreen, indexOf(GameCanvas2.listScreen.items, "Science"));
        Emulator.await("billing answers", () -> GameCanvas2.currentScreen == GameCanvas2.detailScreen);
        assertEquals("Science", GameCanvas2.detailScreen.title);
        assertArrayEquals(new String[]{"Buy Science", "Rent Science for a day"}, GameCanvas2.detailScreen.subInfo.items);
        chooseOnScreen(GameCanvas2.detailScreen.subInfo, 0);
        Emulator.await("refusal", () -> GameCanvas2.currentScreen == GameCanvas2.infoScreen);
        assertEquals("Payment refused", GameCanvas2.infoScreen.title);
        assertFalse(GameCanvas2.qpackList.contains("Science"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertSame(Config.defaultMenu, GameCanvas2.currentScreen);
    }

    @Test
    public void anUploadedProfileIsListedOnlineAndItsStatsComeBack() throws Exception {
        // Slot 1 gets a known name and points and is saved, so the upload sends values that can be
        // checked on the server side.
        ProfileStore.profileNames[1] = "ZED";
        ProfileStore.points[1] = 55;
        ProfileStore.saveProfiles();
        chooseOnModel(2);
        Emulator.await("profile picker", () -> GameCanvas2.currentScreen == GameCanvas2.gameModel.profileList);
        chooseOnScreen(GameCanvas2.gameModel.profileList, 1);
        // The upload counts as done once the server holds a profile and the shown InfoScreen's
        // first line is t[205].
        Emulator.await("uploaded", () -> server.profiles.size() > 0 && GameCanvas2.currentScreen instanceof InfoScreen
                && t[205].equals(((InfoScreen) GameCanvas2.currentScreen).lines[0]));
        assertEquals("ZED", server.profiles.get(0).name);
        assertEquals(55, server.profiles.get(0).points);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertSame(Config.defaultMenu, GameCanvas2.currentScreen);

        chooseOnModel(1);
        Emulator.await("online profiles", () -> GameCanvas2.currentScreen == GameCanvas2.extraScreen);
        // Entries read as rank, a dot and the name, so the one uploaded profile shows as 1. ZED.
        assertEquals("1. ZED", GameCanvas2.extraScreen.items[0]);
        chooseOnScreen(GameCanvas2.extraScreen, 0);
        Emulator.await("stats", () -> GameCanvas2.currentScreen == ProfileStore.profileDialog);
        assertEquals("ZED", ProfileStore.profileDialog.title);
        // lines[1] holds the points fetched back from the server, 55 as uploaded.
        assertEquals("55", ProfileStore.profileDialog.lines[1]);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertSame(Config.defaultMenu, GameCanvas2.currentScreen);
    }

    @Test
    public void theTrialCountsPlaysAndAtZeroThePaymentIsRefused() throws Exception {
        // Trial mode, savedFlags 0, with two plays left: one play must bring savedRank down to 1
        // at once and be counted on the server.
        GameCanvas2.savedFlags = 0;
        GameCanvas2.savedRank = 2;
        GameCanvas2.setMenu(GameCanvas2.mainMenu);
        Emulator.choose(t[148]);
        assertEquals(1, GameCanvas2.savedRank);
        assertEquals(7, GameCanvas2.clientState);
        // The server numbers users from 1 in the order it first sees them, so user 1 is this
        // emulator's session.
        Emulator.await("play counted", () -> server.usersById.get(1).playsLeft < StubServer.TRIAL_PLAYS);
        Thread.sleep(300);
        assertSame(Config.defaultMenu, GameCanvas2.currentScreen);
        GameCanvas2.setMenu(GameCanvas2.mainMenu);
        Emulator.choose(t[148]);
        Emulator.await("refusal", () -> GameCanvas2.currentScreen == GameCanvas2.infoScreen);
        // The second play must end on the payment refusal; the screen's lines serve as the failure
        // message, showing what was shown instead.
        assertEquals(String.join(" ", GameCanvas2.infoScreen.lines), "Payment refused", GameCanvas2.infoScreen.title);
    }

    @Test
    public void billingCommandsSetTheModeAndTickFollowsIt() throws Exception {
        // Second argument 2 sets mode 0 and takes the text 5 as the count, which one tick lowers
        // to 4.
        GameFlow.handleCommand((byte) 1, (byte) 2, (byte) 4, (byte) 0, "5");
        assertEquals(0, GameCanvas2.savedFlags);
        GameFlow.tick();
        assertEquals(4, GameCanvas2.savedRank);
        // Second argument 1 sets mode 1, whose count of 7 a tick leaves alone.
        GameFlow.handleCommand((byte) 1, (byte) 1, (byte) 4, (byte) 0, "7");
        assertEquals(1, GameCanvas2.savedFlags);
        GameFlow.tick();
        assertEquals("mode 1 does not count down", 7, GameCanvas2.savedRank);
        // With first argument 2 the text is read as a time in milliseconds into lastSeenTime; its
        // 13 digits need a long.
        GameFlow.handleCommand((byte) 2, (byte) 2, (byte) 1, (byte) 0, "1234567890123");
        assertEquals(2, GameCanvas2.savedFlags);
        assertEquals(1234567890123L, GameCanvas2.lastSeenTime);
        GameFlow.handleCommand((byte) 2, (byte) 0, (byte) 3, (byte) 0, "");
        assertEquals(3, GameCanvas2.savedFlags);
        GameFlow.handleCommand((byte) 3, (byte) 2, (byte) 4, (byte) 0, "9");
        assertEquals("another target changes nothing", 3, GameCanvas2.savedFlags);
        // Reloading still gives mode 3, so the last accepted command was written to storage.
        GameCanvas2.loadGameState(0);
        assertEquals(3, GameCanvas2.savedFlags);
    }
}
