/*
 * Tests profiles on the offline build: model menu items, stats per profile, keypad name entry, an
 * empty list and saving profiles to record stores. One emulator is started for all tests; toModel
 * puts Config.defaultMenu on screen at item 0, chooseOnScreen presses down until the wanted index
 * is selected, and enterName starts a new game, types keys and waits until the name is taken.
 * Profile names, points and currentIndex are shared, so tests set the values they check first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProfileTest {
    private static String[] t;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("src/test/resources/offline.jad");
        Emulator.passIntro(false);
        t = GameCanvas2.texts;
    }

    private static void toModel() throws Exception {
        GameCanvas2.setScreen(Config.defaultMenu);
        Config.defaultMenu.selectedIndex = 0;
    }

    /**
     * Moves by real key presses rather than setting selectedIndex; the current screen must be an
     * InfoScreen, or the cast throws.
     */
    private static void chooseOnScreen(int index) throws Exception {
        while (((InfoScreen) GameCanvas2.currentScreen).selectedIndex != index) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.LEFT_SOFT);
    }

    /**
     * A 0 in keys means a pause of 1100 ms, not a key; it cannot clash with a digit key, whose
     * MIDP codes run from 48 to 57.
     */
    private static void enterName(int... keys) throws Exception {
        GameCanvas2.setMenu(GameCanvas2.mainMenu);
        Emulator.choose(t[150]);
        for (int key : keys) {
            if (key == 0) {
                Thread.sleep(1100);
            } else {
                Emulator.press(key);
            }
        }
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.await("name taken", () -> TextEntry.result == -1);
    }

    @Test
    public void aboutShowsItsPageAndOkReturnsToTheModel() throws Exception {
        toModel();
        // Index 4 on the model's list is expected to open aboutScreen, and index 3 the profile
        // list.
        chooseOnScreen(4);
        assertSame(GameCanvas2.aboutScreen, GameCanvas2.currentScreen);
        assertEquals(t[187], GameCanvas2.aboutScreen.title);
        Emulator.press(Emulator.LEFT_SOFT);
        assertSame(Config.defaultMenu, GameCanvas2.currentScreen);
    }

    @Test
    public void statsShowTheChosenProfileAndBackGoesToTheListThenTheModel() throws Exception {
        // Profile 0 is current with 3 points and profile 1 has 7, so the value the dialog shows
        // tells which profile it belongs to.
        ProfileStore.currentIndex = 0;
        ProfileStore.points[0] = 3;
        ProfileStore.points[1] = 7;
        ProfileStore.saveProfiles();
        toModel();
        chooseOnScreen(3);
        InfoScreen list = GameCanvas2.gameModel.profileList;
        assertSame(list, GameCanvas2.currentScreen);
        assertArrayEquals(ProfileStore.profileNames, list.items);
        chooseOnScreen(1);
        assertSame(ProfileStore.profileDialog, GameCanvas2.currentScreen);
        assertEquals(ProfileStore.profileNames[1], ProfileStore.profileDialog.title);
        assertEquals("7", ProfileStore.profileDialog.lines[1]);
        // Choosing a profile on the list also makes it the current one.
        assertEquals(1, ProfileStore.currentIndex);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertSame(list, GameCanvas2.currentScreen);
        ProfileStore.showProfileDialog(0, list);
        assertEquals("values of the shown profile, not the current one", "3", ProfileStore.profileDialog.lines[1]);
        // Two backs: from the dialog to the list, then from the list to the model.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertSame(Config.defaultMenu, GameCanvas2.currentScreen);
    }

    @Test
    public void newGameNamesTheCurrentProfileByKeypadAndBeginsTheGame() throws Exception {
        ProfileStore.currentIndex = 0;
        // 2 2 taps B, 3 types D, a pause, 3 again types a second D, clear deletes it, 0 a space, 4 G
        enterName(50, 50, 51, 0, 51, Emulator.RIGHT_SOFT, 48, 52);
        assertEquals("BD G", ProfileStore.profileNames[0]);
        assertEquals(100, GameCanvas2.state);
        assertSame(Config.defaultMenu, GameCanvas2.currentScreen);
        // Five taps on key 9 come back round to W, and naming profile 2 must leave profile 0
        // untouched.
        ProfileStore.currentIndex = 2;
        enterName(57, 57, 57, 57, 57);
        assertEquals("W", ProfileStore.profileNames[2]);
        assertEquals("BD G", ProfileStore.profileNames[0]);
    }

    @Test
    public void anEmptyListKeepsItsSelectionAndBackReturns() throws Exception {
        InfoScreen empty = new InfoScreen(GameCanvas2.instance);
        empty.setList(t[201], null, new String[0], true, 0, GameCanvas2.gameModel);
        // attach links the empty list to Config.defaultMenu, where the right soft key is expected
        // to return.
        empty.attach(Config.defaultMenu, GameCanvas2.instance);
        GameCanvas2.setScreen(empty);
        // Up on an empty list must not move the selection; it stays 0 instead of wrapping to the
        // end.
        Emulator.press(Emulator.UP);
        assertEquals(0, empty.selectedIndex);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertSame(Config.defaultMenu, GameCanvas2.currentScreen);
    }

    @Test
    public void anEmptyNameIsNotTaken() throws Exception {
        GameCanvas2.setMenu(GameCanvas2.mainMenu);
        Emulator.choose(t[150]);
        // Confirming with nothing typed leaves result 0 and no text, and reset then clears the
        // entry for the next test.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(0, TextEntry.result);
        assertEquals(null, TextEntry.getEnteredText());
        TextEntry.reset();
    }

    @Test
    public void profilesComeBackFromTheirRecordAndAResetDeletesTheSlotsSave() throws Exception {
        ProfileStore.profileNames[1] = "ANN";
        ProfileStore.points[1] = 42;
        ProfileStore.currentIndex = 1;
        ProfileStore.saveProfiles();
        // The saved values are overwritten in memory, so loadProfiles must bring back the saved
        // ones, currentIndex included.
        ProfileStore.profileNames[1] = "X";
        ProfileStore.points[1] = 0;
        ProfileStore.currentIndex = 0;
        ProfileStore.loadProfiles();
        assertEquals("ANN", ProfileStore.profileNames[1]);
        assertEquals(42, ProfileStore.points[1]);
        assertEquals(1, ProfileStore.currentIndex);
        // A record named pqsave plus the profile's name is made by hand, so that initProfile(1)
        // can be seen deleting it.
        GameCanvas2.writeStore("pqsaveANN", new byte[]{1});
        ProfileStore.initProfile(1);
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("pqsaveANN"));
        // The reset profile gets t[192] as its name while the pqprofiles store remains.
        assertEquals(t[192], ProfileStore.profileNames[1]);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("pqprofiles"));
    }
}
