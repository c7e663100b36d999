/**
 * The game model: the hub list shown after the intro and by Play, and the listener that routes the
 * choice of every InfoScreen.
 */
public final class Config extends InfoScreen {
    /**
     * The constructor sets this to the latest instance. GameLoader makes it the current screen
     * when a game begins.
     */
    public static Config defaultMenu;
    // The scope online profiles go up under and are listed from: Glu-Scope, else "DEFAULT"
    public static String gameTag;
    public static int maxCountdown = 99;
    public static int levelCount;
    public static int[] levelValues;
    public static String[] levelNames;
    public static int[] thresholds = new int[3];
    public Sprite footer;
    public String[] profile;
    public InfoScreen overlay;
    /**
     * update consumes this once, clearing it and calling resume.
     */
    public boolean refreshPending;
    public InfoScreen startInfo;
    public InfoScreen profileList;
    /**
     * Compared with 4 once a profile is picked: 4 switches the client to state 4, and any other
     * value opens the profile dialog.
     */
    public int pendingRequest;
    private boolean suspended;

    public Config(GameCanvas2 game) {
        super(game);
        defaultMenu = this;
    }

    public final void init() {
        profile = ProfileStore.profileNames;
        gameTag = GameCanvas2.getAppProperty("Glu-Scope");
        if (gameTag == null) {
            gameTag = "DEFAULT";
        }
        overlay = this;
    }

    public final void prepare() throws Exception {
        footer = new Sprite("/footer");
    }

    // Builds the hub list from the loaded texts
    public final void reload() {
        String[] t = GameCanvas2.texts;
        // onMenuAction tests items with ==, so this list must hold the very String objects from
        // texts. The list wraps, starts at 0 and reports to this model.
        setList(t[183], null, new String[]{t[142], t[201], t[200], t[202], t[187]}, true, 0, this);
    }

    public final void restart() {
        GameCanvas2.setMenu(GameCanvas2.toggleMenu);
    }

    public final void suspend() {
        suspended = true;
    }

    public final void resume() {
        suspended = false;
    }

    public final void continueAfterProfile() {
        new GameLoader(Screen.game);
    }

    /**
     * Keys are passed on only while a TextEntry is active; at other times onKey ignores them.
     */
    public final void onKey(int keyCode, int action) {
        if (TextEntry.result != -1) {
            TextEntry.keyPressed(keyCode, action);
        }
    }

    public final void update() {
        // The refresh is checked before the suspended flag, so a refresh that arrives while
        // suspended resumes and updates in the same tick.
        if (refreshPending) {
            refreshPending = false;
            resume();
        }
        if (!suspended) {
            super.update();
        }
    }

    public final void onMenuAction(InfoScreen menu, int action, String item, byte index) throws Exception {
        String[] t = GameCanvas2.texts;
        if (menu == this) {
            // On the hub, the right button returns to startMenu; left-button choices are matched
            // by the identity of the item string.
            if (action == 1) {
                GameCanvas2.setMenu(GameCanvas2.startMenu);
            } else if (item == t[142]) {
                Screen.game.setClientState(0);
            } else if (item == t[201]) {
                Screen.game.setClientState(5);
            } else if (item == t[200]) {
                GameCanvas2.showProfileList(4, this, t[200]);
            } else if (item == t[202]) {
                GameCanvas2.showProfileList(0, this, t[202]);
            } else if (item == t[187]) {
                GameCanvas2.showAbout();
            }
        } else if (menu == startInfo) {
            // On the start screen, either button selects the language at the chosen index.
            Screen.game.selectLanguage(index);
        } else if (action == 0 && menu == GameCanvas2.listScreen) {
            GameCanvas2.profileSuffix = item;
            // The pack request goes out only when there is room for it; otherwise the list stays
            // as it was.
            if (GameCanvas2.hasQpackSpace(item)) {
                GameCanvas2.clientState = 1;
                GameClient.sendNamed((byte) 0, item, GameCanvas2.getQpackTimestamp(item));
                GameClient.wakeWorker();
            }
        } else if (action == 0 && GameCanvas2.detailScreen != null && menu == GameCanvas2.detailScreen.subInfo) {
            GameCanvas2.clientState = GameCanvas2.previousState;
            // The chosen row's index picks its timestamp from qpackTimes.
            GameClient.sendLong(GameCanvas2.flagByte, GameCanvas2.qpackTimes[index]);
            GameClient.wakeWorker();
        } else if (action == 0 && menu == GameCanvas2.extraScreen) {
            GameCanvas2.clientState = 6;
            GameFlow.loadProfile();
        } else if (action == 0 && menu == profileList) {
            ProfileStore.currentIndex = index;
            if (pendingRequest == 4) {
                Screen.game.setClientState(4);
            } else {
                ProfileStore.showProfileDialog(index, profileList);
            }
        } else if (menu == GameCanvas2.installedScreen && index > 0) {
            if (action == 0) {
                GameCanvas2.savedBlob = GameCanvas2.loadProfileBytes(item);
                continueAfterProfile();
            } else {
                GameCanvas2.removeQpack(item);
                GameCanvas2.showInstalledQpacks();
            }
        } else if (menu == GameCanvas2.installedScreen && action == 0) {
            continueAfterProfile();
        } else {
            // Any other screen and button pair returns to the screen's parent.
            menu.back();
        }
    }
}
