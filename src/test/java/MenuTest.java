/*
 * Tests the main menu tree of the offline build on one emulator, started once and passed through
 * the intro with false. Most tests first call toMainMenu, then choose items by their text from
 * GameCanvas2.texts and check state, currentMenu and selection. The tests expect state 10 while a
 * menu is shown and 100 on the model's screen, and because the emulator is shared, settings
 * changed in one test stay for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    /**
     * Holds the GameCanvas2.texts array as it stood after start, so items can be picked by their
     * strings rather than by position.
     */
    private static String[] t;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start("src/test/resources/offline.jad");
        Emulator.passIntro(false);
        t = GameCanvas2.texts;
    }

    /**
     * Puts the main menu back with its cursor on the first item, so a test does not depend on
     * where an earlier one left the cursor.
     */
    private static void toMainMenu() throws Exception {
        GameCanvas2.setMenu(GameCanvas2.mainMenu);
        GameCanvas2.mainMenu.selected = 0;
    }

    @Test
    public void backFromTheModelOpensTheGameMenuWhoseMainMenuLeadsToTheMainMenu() throws Exception {
        Emulator.choose(t[148]);
        Emulator.await("the model's screen", () -> GameCanvas2.state == 100);
        // On the model's screen the right soft key opens startMenu at state 10; a second press
        // goes back to state 100, and a third reopens startMenu so its item t[147] can lead on to
        // the main menu.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertSame(GameCanvas2.startMenu, GameCanvas2.currentMenu);
        assertEquals(10, GameCanvas2.state);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(100, GameCanvas2.state);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.choose(t[147]);
        Emulator.await("main menu", () -> GameCanvas2.state == 10 && GameCanvas2.currentMenu == GameCanvas2.mainMenu);
    }

    @Test
    public void playOpensTheModelsScreen() throws Exception {
        toMainMenu();
        Emulator.choose(t[148]);
        Emulator.await("the model's screen", () -> GameCanvas2.state == 100 && GameCanvas2.currentScreen == Config.defaultMenu);
    }

    @Test
    public void optionsFlipTheTuneAndVibrationInPlaceAndKeepVibration() throws Exception {
        toMainMenu();
        Emulator.choose(t[152]);
        assertSame(GameCanvas2.optionsMenu, GameCanvas2.currentMenu);
        boolean tune = GameCanvas2.musicOn;
        // The left soft key toggles the selected option in place: the menu stays, and item 0 shows
        // t[158] when music was on before the press and t[157] when it was off.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(!tune, GameCanvas2.musicOn);
        assertSame(t[tune ? 158 : 157], GameCanvas2.optionsMenu.items[0]);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT_SOFT);
        assertFalse(GameCanvas2.vibrationOn);
        assertSame(t[160], GameCanvas2.optionsMenu.items[1]);
        // The field is set back to true by hand and then reloaded; reading false proves the toggle
        // was written to storage, not only to the field.
        GameCanvas2.vibrationOn = true;
        GameCanvas2.loadGameState(0);
        assertFalse("vibration off is saved", GameCanvas2.vibrationOn);
        // A second toggle turns vibration back on, so the tests that follow start with it on.
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(GameCanvas2.vibrationOn);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertSame(GameCanvas2.mainMenu, GameCanvas2.currentMenu);
    }

    @Test
    public void aboutShowsTheNameAndVersionAndBackReturns() throws Exception {
        toMainMenu();
        Emulator.choose(t[153]);
        Menu about = GameCanvas2.currentMenu;
        assertEquals(2, about.layout);
        assertEquals(t[169], about.title);
        assertEquals("Pocket Quiz", about.items[0]);
        assertEquals("Version 1.0.0", about.items[1]);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertSame(GameCanvas2.mainMenu, GameCanvas2.currentMenu);
    }

    @Test
    public void upsellWithoutAUrlShowsTheProviderPage() throws Exception {
        toMainMenu();
        Emulator.choose(t[168]);
        // Joining the page's items with single spaces must give t[167] back, so the page holds all
        // of that text, broken only at its spaces.
        assertEquals(t[167], String.join(" ", GameCanvas2.currentMenu.items));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertSame(GameCanvas2.mainMenu, GameCanvas2.currentMenu);
    }

    @Test
    public void exitAsksAndNoReturnsToTheMainMenu() throws Exception {
        toMainMenu();
        Emulator.choose(t[154]);
        assertSame(GameCanvas2.confirmMenu, GameCanvas2.currentMenu);
        // Choosing t[162] on confirmMenu must return to the main menu and leave running true, so
        // the game loop goes on.
        Emulator.choose(t[162]);
        assertSame(GameCanvas2.mainMenu, GameCanvas2.currentMenu);
        assertTrue(GameCanvas2.running);
    }

    @Test
    public void newGameStartsTheNameEntryOverTheModel() throws Exception {
        toMainMenu();
        Emulator.choose(t[150]);
        // The name entry runs over state 100; result 0 shows no name has been taken, and reset
        // clears the entry so later tests start without it.
        assertEquals(100, GameCanvas2.state);
        assertEquals(0, TextEntry.result);
        TextEntry.reset();
    }

    @Test
    public void listsWrapWhileTextPagesStopAtTheirLastScreenful() throws Exception {
        toMainMenu();
        // Lists wrap at both ends: up from item 0 lands on the last item, and down from there
        // comes back to 0.
        Emulator.press(Emulator.UP);
        assertEquals(GameCanvas2.mainMenu.size() - 1, GameCanvas2.mainMenu.selected);
        Emulator.press(Emulator.DOWN);
        assertEquals(0, GameCanvas2.mainMenu.selected);
        // An eight-line text page whose back leads to mainMenu, set on screen directly instead of
        // being reached through a menu item.
        Menu page = GameCanvas2.createLinkMenu("page", "1\n2\n3\n4\n5\n6\n7\n8", GameCanvas2.mainMenu, null);
        GameCanvas2.setMenu(page);
        // Six presses down stop at size minus 5, so a text page never scrolls past its last five
        // lines; with eight items the selection stops at 3.
        for (int i = 0; i < 6; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(page.size() - 5, page.selected);
        // From 3, three presses up reach 0 and the fourth must leave it there, so a text page does
        // not wrap at the top either.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(0, page.selected);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertSame(GameCanvas2.mainMenu, GameCanvas2.currentMenu);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertSame("the main menu has no back", GameCanvas2.mainMenu, GameCanvas2.currentMenu);
    }

    @Test
    public void leftSoftKeySkipsTheBrand() throws Exception {
        // showBrand is called directly; the left soft key must cut the brand short, reaching state
        // 2 within 1500 ms of the call.
        GameCanvas2.instance.showBrand();
        long shown = System.currentTimeMillis();
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.await("intro", () -> GameCanvas2.state == 2);
        assertTrue(System.currentTimeMillis() - shown < 1500);
        Emulator.press(Emulator.FIRE);
        Emulator.await("the model's screen", () -> GameCanvas2.state == 100);
    }

    @Test
    public void aKeyOnThePausedScreenReturnsToTheStateBefore() throws Exception {
        toMainMenu();
        // hideNotify and showNotify are the Canvas hooks the platform calls when the canvas leaves
        // and comes back to the display; after the return the paused screen, state 4, stays until
        // a key, and fire must restore state 10 with the menu and its selection untouched.
        GameCanvas2.instance.hideNotify();
        Emulator.await("paused", () -> GameCanvas2.state == 4);
        assertTrue(GameCanvas2.paused);
        GameCanvas2.instance.showNotify();
        assertFalse(GameCanvas2.paused);
        Emulator.press(Emulator.FIRE);
        assertEquals(10, GameCanvas2.state);
        assertSame(GameCanvas2.mainMenu, GameCanvas2.currentMenu);
        assertEquals(0, GameCanvas2.mainMenu.selected);
    }
}
