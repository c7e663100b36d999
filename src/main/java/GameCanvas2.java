/*
 * Runs a MIDP game canvas as a state machine: a loop thread calls handleState and then paints
 * synchronously once per frame, and paint switches on the same static state value, so one number
 * selects both the tick logic and what is drawn. Most fields are static and shared with other
 * classes: the state, the current screen and menu, the key bitmasks that keyPressed fills and
 * consumeKey drains, the text table filled by loadStrings, and the qpack name lists. Settings
 * persist in a record store through saveGameState and loadGameState. Highscore requests are
 * serialised by submitScore and posted by performUpload on a second thread started on this same
 * Runnable.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas2 extends GameView implements Runnable, CommandListener {
    /**
     * When set, each tick calls dispatchAction(2), and the flag stays set only while that call
     * returns 0, so the action is retried every frame until it reports a nonzero result.
     */
    private boolean pendingAction;
    /**
     * Polled at the top of each loop iteration; handlePause clears it, so one request causes one
     * pause.
     */
    public static boolean pauseRequested;
    public static boolean inputBlocked;
    /**
     * Besides keeping the loop alive, this flag tells run apart from a second thread: once the
     * loop has started it is true, so any later thread started on this object performs the
     * highscore upload instead of a second game loop.
     */
    public static boolean running;
    /**
     * When non-null after the loop ends, it is passed to handleCommandString(0, ...) just before
     * the MIDlet is destroyed.
     */
    private static String pendingUrl;
    public static boolean paused;
    /**
     * -1 means no tune to restore; leaving the pause state replays this value through
     * performAction(3, ...).
     */
    public static int lastTune = -1;
    public static boolean vibrationOn = true;
    public static boolean musicOn = true;
    public static GameCanvas2 instance;
    public static Random random;
    /**
     * Incremented once per handleState call; paintIntro reads bit 4 of it to blink the prompt,
     * shown for four ticks and hidden for four (about 240 ms each at the default 60 ms frame).
     */
    public static int tickCount;
    private int lastBrandTime;
    public static Bitmap[] hudSprites;
    public static Bitmap[] frontSprites;
    public static Bitmap[] extraSprites;
    /**
     * Values used here: 0 loading, 2 intro, 3 loading message (paint only), 4 paused, 5 brand
     * slides, 10 menu, 11 waiting for the network, 30 demo, 40 leaving the start menu, 100
     * screen-driven; -1 until the loop starts.
     */
    public static int state = -1;
    /**
     * The state that was active when handlePause entered state 4; any key press in state 4
     * restores it.
     */
    public static int resumeState;
    public static Screen currentScreen;
    /**
     * While greater than zero, paint returns without drawing anything.
     */
    public static int suspendPaint;
    public static int brandIndex;
    private static Bitmap brandImage;
    public boolean brandVisible = true;
    public Bitmap hudImage;
    public Bitmap logoImage;
    public Bitmap splashStrip;
    public AlertForm introScreen;
    private Menu langMenu;
    private String[] languageNames;
    public static Config gameModel;
    public static boolean leftHandedKeys;
    private static int menuItemHeight;
    public static Menu currentMenu;
    public static Menu mainMenu;
    public static Menu optionsMenu;
    public static Menu confirmMenu;
    public static Menu toggleMenu;
    public static Menu highscoreMenu;
    public static Menu startMenu;
    public static Menu upsellMenu;
    /**
     * Number of menu rows drawn at once: up to 5 on text pages (layout 2) and up to 3 on lists,
     * capped by the menu size.
     */
    private static int visibleRows;
    /**
     * firstRow is inclusive and lastRow exclusive; both are recomputed by updateMenuWindow from
     * the selection.
     */
    private static int firstRow;
    private static int lastRow;
    private static int[] scores;
    private static String[] scoreLabels;
    private static String highscoreText = "";
    private String gameCode;
    private String highscoreUrl;
    private String portalCode;
    /**
     * 1 for a score upload and 2 for a list fetch; performUpload reads it after the network reply
     * to decide which menu to show.
     */
    private int requestType;
    private static String playerName;
    private static int bestScore;
    public static boolean highscoreEnabled;
    private boolean highscoreFetched;
    public static boolean uploadOk = true;
    /**
     * An empty string means no id yet; loadHighscoreConfig fills it once, and loadGameState may
     * overwrite it with the stored value first.
     */
    private static String userId = new String();
    private String highscoreList;
    private ByteArrayOutputStream requestBuffer;
    private DataOutputStream requestWriter;
    /**
     * Byte count of the request header (type, portal code, game code); performUpload leaves these
     * bytes as they are and XORs everything after them.
     */
    private int headerEnd;
    private static int sessionCount;
    /**
     * Kept separate from random so that seedRandom gives repeatable sequences to randomInt and
     * nextRandom without disturbing randomBelow.
     */
    private static Random seededRandom = new Random(System.currentTimeMillis());
    public static String[] texts;
    /**
     * Bitmasks of abstract actions from keyToAction: heldKeys tracks keys still down, while
     * pressedKeys accumulates presses until a consume call clears it.
     */
    private static int heldKeys;
    public static int pressedKeys;
    public static int lastKey;
    public static Vector pendingQpacks = new Vector();
    public static Vector installedQpacks = new Vector();
    public static Vector qpackList;
    public static int downloadCount;
    public static int installCount;
    public static boolean refreshRequested;
    public static int qpackCount;
    /**
     * Parallel arrays indexed by qpackCount through addQpack; they are allocated elsewhere and
     * must have room before addQpack is called.
     */
    public static String[] qpackNames;
    public static long[] qpackTimestamps;
    public static int[] qpackMinSpace;
    /**
     * Parallel arrays filled by addQpackLabel and indexed by labelCount.
     */
    public static String[] qpackLabels;
    public static long[] qpackTimes;
    public static int labelCount;
    public static byte flagByte;
    public static String title;
    public static String subtitle;
    public static String profileSuffix;
    public static String savedName1;
    public static String savedName2;
    public static InfoScreen listScreen;
    public static InfoScreen detailScreen;
    public static InfoScreen infoScreen;
    public static InfoScreen linkScreen;
    public static InfoScreen aboutScreen;
    public static InfoScreen installedScreen;
    public static InfoScreen extraScreen;
    public static String savedText;
    public static long lastSeenTime;
    public static int savedRank;
    public static byte savedFlags;
    public static byte[] savedBlob;
    public static String pendingTitle;
    /**
     * Target frame length in milliseconds; run sleeps for whatever part of it the tick did not
     * use.
     */
    public static int sleepTime = 60;
    public static int clientState;
    public static int previousState;
    public static Vector entries = new Vector();
    public static Vector timestamps = new Vector();
    /**
     * Holds the client network thread so setClientState can tell whether a new one must be
     * started.
     */
    private static Thread clientThread;

    static {
        random = new Random();
        String[] stateNames = {"CLIENT_STATE_START", "CLIENT_STATE_SEND_GET_DATA", "CLIENT_STATE_GET_BILLING_ANSWERS",
                "CLIENT_STATE_RECEIVED_QPACK", "CLIENT_STATE_START_PROFILE_UPLOAD",
                "CLIENT_STATE_START_PROFILES_DOWNLOAD", "CLIENT_STATE_GET_PROFILE_DATA", "CLIENT_STATE_START_PPP",
                "UNKNOWN", "UNKNOWN", "UNKNOWN", "UNKNOWN", "UNKNOWN", "UNKNOWN"};
        qpackList = new Vector();
        downloadCount = 0;
        installCount = 0;
        qpackCount = 0;
        labelCount = 0;
        savedText = "";
        lastSeenTime = -1L;
        savedRank = -1;
        savedFlags = -1;
    }

    /**
     * Registers this canvas as midlet.core and as the static instance before the loop thread
     * starts, because the loop reaches the canvas through instance when it repaints.
     */
    public GameCanvas2(Main midlet) {
        super(midlet);
        midlet.core = this;
        instance = this;
        inputBlocked = false;
        pendingUrl = null;
        display = Display.getDisplay(midlet);
        display.setCurrent(this);
        Thread t = new Thread(this);
        t.start();
    }

    @Override
    public final void run() {
        long startTime;
        // A second thread started on this canvas performs the highscore request
        if (running) {
            performUpload();
            return;
        }
        running = true;
        state = 0;
        while (running) {
            // Frame pacing: if a tick took 25 ms with sleepTime 60, the thread sleeps 35 ms; a
            // tick of 70 ms gets no sleep, so slow frames are not made up.
            startTime = System.currentTimeMillis();
            try {
                if (pauseRequested) {
                    handlePause();
                }
                if (!paused) {
                    // While paused, neither ticks nor repaints happen, but the loop keeps checking
                    // pauseRequested every frame.
                    handleState();
                    repaintCanvas();
                }
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed < sleepTime) {
                    Thread.sleep(sleepTime - elapsed);
                }
            } catch (Exception e) {
            }
        }
        // Shutdown order: profiles are saved and dispatchAction(1) is issued before the pending
        // command and the MIDlet destroy calls.
        ProfileStore.saveProfiles();
        dispatchAction(1);
        if (pendingUrl != null) {
            try {
                handleCommandString(0, pendingUrl);
            } catch (Exception e2) {
            }
        }
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * One tick of game logic: it retries any pending action, runs the handler for the current
     * state and then counts the tick; exceptions are swallowed so the caller always gets to
     * repaint.
     */
    private final void handleState() {
        try {
            if (pendingAction) {
                pendingAction = dispatchAction(2) == 0;
            }
            switch (state) {
                case 0:
                    startLoading();
                    break;
                case 2:
                    finishLoad();
                    break;
                case 4:
                    // Any key leaves the pause screen: the saved state comes back, the last tune
                    // is replayed, the model is suspended again and marked for refresh.
                    if (consumePressed()) {
                        state = resumeState;
                        if (lastTune != -1) {
                            performAction(3, lastTune);
                        }
                        clearInput();
                        if (gameModel != null) {
                            gameModel.suspend();
                            gameModel.refreshPending = true;
                        }
                    }
                    break;
                case 5:
                    loadBrand(false);
                    break;
                case 10:
                    handleMenuKeys();
                    break;
                case 30:
                    DemoManager.handleKeyPress();
                    break;
                case 40: {
                    // Picks demo stage 4 when the menu being left is the start menu and 3
                    // otherwise; outside demo mode the menu state 10 is restored instead.
                    int stage = currentMenu == startMenu ? 4 : 3;
                    if (DemoManager.isDemoMode() && stage != -1) {
                        DemoManager.setStage(stage);
                        break;
                    }
                    state = 10;
                    break;
                }
                case 100:
                    if (currentScreen != null) {
                        currentScreen.update();
                        // A result other than -1 means text entry has finished; result 0 stores
                        // the entered text as the current profile's name, and any other result is
                        // dropped, with the entry reset in both cases.
                        if (TextEntry.result != -1) {
                            highscoreText = TextEntry.getEnteredText();
                            if (highscoreText != null) {
                                switch (TextEntry.result) {
                                    case 0: {
                                        ProfileStore.profileNames[ProfileStore.currentIndex] = highscoreText;
                                        ProfileStore.saveProfiles();
                                        // When qpacks are installed, the installed list is shown
                                        // next; otherwise the model continues from the profile
                                        // step.
                                        if (qpackList.size() > 0) {
                                            showInstalledQpacks();
                                            break;
                                        }
                                        dispatchAction(1);
                                        gameModel.continueAfterProfile();
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                TextEntry.reset();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            tickCount++;
        } catch (Exception e) {
        }
    }

    @Override
    public final void paint(Graphics g) {
        // A positive suspendPaint blocks drawing while other code redraws the display itself.
        if (suspendPaint > 0) {
            return;
        }
        try {
            switch (state) {
                case 2:
                    paintIntro(g);
                    break;
                case 3:
                case 40:
                    // Text is centred on the 176 x 220 screen: x 88 with anchor 17 (HCENTER | TOP)
                    // and y = (220 - lineHeight) >> 1, so a 12-pixel line is drawn at y 104.
                    fillScreen(g, 0);
                    BitmapFont.load(0);
                    // texts may still be null while the first load runs, so a fixed placeholder is
                    // drawn until the text table exists.
                    BitmapFont.drawText(0, g, texts == null ? "..." : texts[35], 88, (220 - BitmapFont.lineHeights[0]) >> 1, 17);
                    break;
                case 4:
                    fillScreen(g, 0);
                    // Without bitmap fonts, font 1 is drawn after the colour is set to white; the
                    // y position uses font 0's height in both branches.
                    if (!GameView.bitmapFonts) {
                        setColor(g, 16777215);
                        BitmapFont.drawText(1, g, texts[37], 88, (220 - BitmapFont.lineHeights[0]) >> 1, 17);
                        break;
                    } else {
                        BitmapFont.drawText(0, g, texts[37], 88, (220 - BitmapFont.lineHeights[0]) >> 1, 17);
                        break;
                    }
                case 5:
                    paintBrand(g);
                    break;
                case 10:
                    paintMenu(g);
                    break;
                case 11:
                    fillScreen(g, 0);
                    BitmapFont.drawText(0, g, texts[146], 88, (220 - BitmapFont.lineHeights[0]) >> 1, 17);
                    break;
                case 30:
                    DemoManager.paintDemo(g);
                    break;
                case 100:
                    if (currentScreen != null) {
                        currentScreen.paint(g);
                        // While a text entry is active, the overlay is marked dirty so the model
                        // redraws it, and the entry box is drawn on top at (2, 115).
                        if (TextEntry.result != -1) {
                            gameModel.overlay.dirty = true;
                            TextEntry.draw(g, 2, 115);
                            break;
                        }
                    }
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * First tick of the loop: loads the sprite sheets (9, 2 and an optional 3 frames wide), the
     * four fonts, the stored settings and the highscore settings, builds the game model and then
     * sets up language and the network client.
     */
    private final void startLoading() {
        showLoading();
        hudSprites = new Bitmap(ResourceLoader.readBytes(65610)).splitByWidth(9);
        frontSprites = new Bitmap(ResourceLoader.readBytes(65599)).splitByWidth(2);
        byte[] extraData = ResourceLoader.readBytes(65565);
        if (extraData != null) {
            extraSprites = new Bitmap(extraData).splitByWidth(3);
        }
        BitmapFont.load(0);
        BitmapFont.load(1);
        BitmapFont.load(2);
        BitmapFont.load(3);
        dispatchAction(0);
        String skPos = getAppProperty("ms-skPos");
        if (skPos != null) {
            leftHandedKeys = skPos.equals("1");
        }
        // Stored settings are loaded before loadHighscoreConfig, so a user id saved in an earlier
        // session keeps a new random one from being generated.
        loadGameState(0);
        loadHighscoreConfig();
        sessionCount++;
        // state moves to 100 only when the model is built and prepared without an exception;
        // otherwise it stays 0 and the next tick runs the whole load again.
        try {
            gameModel = new Config(Main.instance.core);
            gameModel.init();
            gameModel.prepare();
            state = 100;
        } catch (Exception e) {
        }
        initLanguage();
        try {
            GameClient.start(Main.instance);
        } catch (Exception e) {
        }
    }

    /**
     * Shows the loading message at once and hands off to GameLoader, with further ticks driven by
     * the current screen in state 100.
     */
    public final void startGame() {
        showLoading();
        new GameLoader(this);
        state = 100;
    }

    public final void showBrand() {
        // Starts the slide sequence at brand0.png with input cleared, loading the first image
        // right away through a forced loadBrand.
        brandIndex = 0;
        clearInput();
        state = 5;
        loadBrand(true);
    }

    public final void clearBrand() {
        brandImage = null;
    }

    /**
     * Runs each tick in state 5: action key 64 ends the sequence early, and otherwise a new
     * brandN.png is loaded every 2000 ms. A missing image ends the sequence and opens the intro;
     * for example brand0 shows at t, brand1 at t + 2000 and a missing brand2 starts the intro at t
     * + 4000.
     */
    public final void loadBrand(boolean force) {
        boolean done = false;
        if (!force && consumeKey(64)) {
            done = true;
        } else if ((int) System.currentTimeMillis() - lastBrandTime > 2000 || force) {
            try {
                if (brandImage != null) {
                    // Once an earlier image is replaced, the background switches from white to
                    // black for the following slides.
                    brandVisible = false;
                }
                brandImage = null;
                byte[] data = ResourceLoader.readBytes(new StringBuffer().append("brand").append(brandIndex).append(".png").toString());
                if (data != null) {
                    brandImage = new Bitmap(data);
                }
                if (brandImage == null) {
                    done = true;
                }
                brandIndex++;
                lastBrandTime = (int) System.currentTimeMillis();
            } catch (Exception e) {
                done = true;
            }
        }
        if (done) {
            clearBrand();
            showIntro();
        }
    }

    private final void paintBrand(Graphics g) {
        if (brandVisible) {
            fillScreen(g, 16777215);
        } else {
            fillScreen(g, 0);
        }
        if (brandImage != null) {
            brandImage.draw(g, (176 - brandImage.width) >> 1, (220 - brandImage.height) >> 1);
        }
        paintHud(g, 8);
    }

    // Title, then the rows firstRow..lastRow; text pages (layout 2) show lines without a selection
    private final void paintMenu(Graphics g) {
        fillScreen(g, 0);
        BitmapFont.drawText(1, g, currentMenu.title, 88, 4, 17);
        // Rows start two item heights below the top, leaving room for the title drawn at y 4.
        int y = 8 + (menuItemHeight << 1);
        for (int i = firstRow; i < lastRow; i++) {
            if (currentMenu.layout == 2) {
                BitmapFont.drawText(1, g, currentMenu.items[i], 4, y, 20);
            } else {
                if (i == currentMenu.selected) {
                    setColor(g, 26938);
                    g.fillRect(0, y, 176, menuItemHeight);
                }
                BitmapFont.drawText(1, g, currentMenu.items[i], 88, y, 17);
            }
            y += menuItemHeight;
        }
        // HUD bit 2 (select) appears on lists, or on text pages that can jump to another menu; bit
        // 1 (back) appears when there is a back menu or on the start menu, where back returns to
        // state 100.
        boolean canSelect = currentMenu.layout != 2 || currentMenu.jumpMenu != null;
        boolean canGoBack = currentMenu.backMenu != null || currentMenu == startMenu;
        paintHud(g, (canSelect ? 2 : 0) | (canGoBack ? 1 : 0));
    }

    public static final void fillScreen(Graphics g, int color) {
        setColor(g, color);
        g.fillRect(0, 0, 176, 220);
    }

    /**
     * Leaves the menu system: the game model restarts and the current screen drives state 100.
     */
    private final void showMainMenu() {
        state = 100;
        gameModel.restart();
    }

    private final void showIntro() {
        performAction(3, 0);
        clearInput();
        this.splashStrip = new Bitmap(ResourceLoader.readBytes("splash_glu_strip.png"));
        // The logo is chosen per language through texts[122], with logo.png as the fallback, so
        // texts must be loaded before this runs.
        byte[] logoData = ResourceLoader.readBytes(new StringBuffer().append("logo_").append(texts[122]).append(".png").toString());
        if (logoData == null) {
            logoData = ResourceLoader.readBytes("logo.png");
        }
        this.logoImage = new Bitmap(logoData);
        // Builds the intro alert from texts[184] and shows it before state 2 hands ticks to
        // finishLoad and painting to paintIntro.
        this.introScreen = new AlertForm(null, texts[184], 0, 157, 0, (byte) 0, 0, gameModel);
        this.introScreen.show((byte) 2);
        state = 2;
    }

    /**
     * In state 2, any key ends the intro: the intro images are released, the model is initialised
     * if it still has no profile, and the default menu screen is set before startGame.
     */
    private final void finishLoad() {
        if (consumePressed()) {
            clearIntro();
            if (gameModel.profile == null) {
                try {
                    gameModel.init();
                } catch (Exception e) {
                }
            }
            clearInput();
            setScreen(Config.defaultMenu);
            startGame();
        }
    }

    private final void paintIntro(Graphics g) {
        if (this.hudImage != null) {
            fillScreen(g, 26938);
            this.splashStrip.draw(g, 0, 220 - this.splashStrip.height);
            this.logoImage.draw(g, (176 - this.logoImage.width) >> 1, 24);
            this.introScreen.paint(g);
        } else {
            fillScreen(g, 26938);
            this.splashStrip.draw(g, 0, 220 - this.splashStrip.height);
            this.logoImage.draw(g, (176 - this.logoImage.width) >> 1, 24);
            this.introScreen.paint(g);
        }
        // The blinking prompt sits two font-0 line heights above the bottom edge, and the demo
        // label sits at the top.
        int h = BitmapFont.lineHeights[0];
        if (DemoManager.isDemoMode()) {
            BitmapFont.drawText(0, g, texts[145], 88, 2, 17);
        }
        if ((tickCount & 4) != 0) {
            BitmapFont.drawText(0, g, texts[37], 88, 220 - (h << 1), 17);
        }
    }

    private final void clearIntro() {
        this.hudImage = null;
        this.logoImage = null;
    }

    /**
     * Reads ms-multiLang: "1" offers a list of languages read from multi.dat, any other value is
     * used as the name of the text file, and no value loads lang.dat.
     */
    private final void initLanguage() {
        String p = getAppProperty("ms-multiLang");
        if (p != null) {
            if (p.equals("1")) {
                try {
                    // multi.dat holds an int count, then count display names, then count text file
                    // names; the display names fill the list and the file names are kept for
                    // selectLanguage.
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(ResourceLoader.readBytes("multi.dat")));
                    int c = dis.readInt();
                    handleCommandString(1, "0");
                    String[] names = new String[c];
                    this.languageNames = new String[c];
                    for (int i = 0; i < c; i++) {
                        names[i] = dis.readUTF();
                    }
                    for (int i2 = 0; i2 < c; i2++) {
                        this.languageNames[i2] = dis.readUTF();
                    }
                    gameModel.startInfo = new InfoScreen(this);
                    gameModel.startInfo.setButton((byte) 1, false);
                    gameModel.startInfo.setList(null, null, names, true, 0, gameModel);
                    setScreen(gameModel.startInfo);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            loadTexts(p);
            showMainMenu();
            return;
        }
        loadTexts("lang.dat");
        showMainMenu();
    }

    private final void clearLanguages() {
        this.languageNames = null;
    }

    /**
     * Loads the text table for the given file and rebuilds everything that depends on it. Order
     * matters: strings first, then profiles, level settings from texts, the client command from
     * texts[182], and finally scores and menus, whose items are the text objects themselves.
     */
    private final void loadTexts(String lang) {
        GameClient.setLocale(lang);
        showLoading();
        loadStrings(new StringBuffer().append("/").append(lang).toString());
        TextEntry.reset();
        ProfileStore.resetAll();
        ProfileStore.loadProfiles();
        try {
            // texts[235] gives the level count; both level arrays get count + 1 slots, so a count
            // of 3 reads level values from texts[64] to texts[67].
            Config.levelCount = Integer.parseInt(texts[235]);
            Config.levelValues = new int[Config.levelCount + 1];
            Config.levelNames = new String[Config.levelCount + 1];
            Config.thresholds[0] = Integer.parseInt(texts[236]);
            Config.thresholds[1] = Integer.parseInt(texts[237]);
            Config.thresholds[2] = Integer.parseInt(texts[238]);
            gameModel.reload();
            setScreen(gameModel);
            for (int i = 0; i < Config.levelValues.length; i++) {
                Config.levelValues[i] = Integer.parseInt(texts[64 + i]);
            }
        } catch (Exception e) {
        }
        try {
            handleCommandString(1, texts[182]);
        } catch (Exception e2) {
        }
        DemoManager.setStage(1);
        buildScores();
        buildMenus();
    }

    /**
     * Draws soft-key hints along the bottom edge, with the sides swapped when leftHandedKeys is
     * set. Bits 1 or 16 put the footer frame in the right corner when a model exists; otherwise
     * bits 2 or 8 put it on the left. Bit 1 draws sprite 1 (else bit 4 sprite 2) on the right, bit
     * 2 draws sprite 0 (else bit 8 sprite 6) on the left, and bit 16 adds sprite 7 on the right.
     */
    public static final void paintHud(Graphics g, int flags) {
        // rightX leaves a 1-pixel margin, for example 176 - 20 - 1 = 155 for a sprite 20 pixels
        // wide.
        int rightX = 176 - hudSprites[0].width - 1;
        int hudY = 220 - hudSprites[0].height;
        if ((flags & 1) == 0 && (flags & 16) == 0) {
            if ((flags & 8) != 0 || (flags & 2) != 0) {
                if (leftHandedKeys) {
                    gameModel.footer.paintFrame(g, 176 - gameModel.footer.currentFrameWidth(), 220 - gameModel.footer.currentFrameHeight(), 1);
                } else {
                    gameModel.footer.paintFrame(g, 0, 220 - gameModel.footer.currentFrameHeight(), 0);
                }
            }
        } else if (gameModel != null) {
            if (leftHandedKeys) {
                gameModel.footer.paintFrame(g, 0, 220 - gameModel.footer.currentFrameHeight(), 0);
            } else {
                gameModel.footer.paintFrame(g, 176 - gameModel.footer.currentFrameWidth(), 220 - gameModel.footer.currentFrameHeight(), 1);
            }
        }
        if ((flags & 1) != 0) {
            hudSprites[1].draw(g, leftHandedKeys ? 1 : rightX, hudY);
        } else if ((flags & 4) != 0) {
            hudSprites[2].draw(g, leftHandedKeys ? 1 : rightX, hudY);
        }
        if ((flags & 2) != 0) {
            hudSprites[0].draw(g, leftHandedKeys ? rightX : 1, hudY);
        } else if ((flags & 8) != 0) {
            hudSprites[6].draw(g, leftHandedKeys ? rightX : 1, hudY);
        }
        if ((flags & 16) != 0) {
            hudSprites[7].draw(g, leftHandedKeys ? 1 : rightX, hudY);
        }
    }

    /**
     * Paints one loading frame synchronously in state 3 and restores the old state; handleState
     * has no case for 3, so the switch never outlasts this call.
     */
    public static final void showLoading() {
        int oldState = state;
        state = 3;
        repaintCanvas();
        state = oldState;
    }

    /**
     * Builds every menu from the current texts. ms-upSell 1 adds a text page built from the URL
     * (or texts[167] when no URL is given); 2 needs ms-upSellUrl and is turned off without one.
     * The upsell label is inserted at offset 3, or 4 when a demo item is added first.
     */
    private final void buildMenus() {
        String[] items1 = {texts[161], texts[162]};
        String[] items2 = {texts[162], texts[161]};
        int createUpsell = 0;
        String m = getAppProperty("ms-upSell");
        if (m != null) {
            createUpsell = Integer.valueOf(m).intValue();
        }
        if (createUpsell != 0) {
            String t = getAppProperty("ms-upSellUrl");
            if (createUpsell == 2 && t == null) {
                createUpsell = 0;
            } else if (createUpsell == 1) {
                String custom = t != null ? formatText(125, new String[]{t}) : texts[167];
                upsellMenu = createLinkMenu(texts[168], custom, null, mainMenu);
            }
        }
        Vector mainItems = new Vector();
        int offset = 3;
        if (DemoManager.isDemoMode()) {
            // In demo mode texts[148] is replaced by texts[145], so the reference check against
            // texts[148] in activateItem still matches the renamed first item.
            texts[148] = texts[145];
        }
        // Main items are texts[148] to texts[154] in order, seven entries before any demo or
        // upsell insertion.
        for (int i = 148; i <= 154; i++) {
            mainItems.addElement(texts[i]);
        }
        String item;
        if (DemoManager.isDemoMode() && (item = (String) DemoManager.getDemoItem(0)) != null) {
            mainItems.insertElementAt(item, 0);
            offset++;
        }
        if (createUpsell != 0) {
            mainItems.insertElementAt(texts[168], offset);
        }
        String[] mainArray = new String[mainItems.size()];
        for (int i2 = 0; i2 < mainArray.length; i2++) {
            mainArray[i2] = (String) mainItems.elementAt(i2);
        }
        mainMenu = new Menu(texts[147], mainArray, 0);
        String[] startItems = {texts[152], texts[147]};
        startMenu = new Menu(texts[155], startItems, 0);
        confirmMenu = new Menu(texts[153], items2, 1);
        toggleMenu = new Menu(texts[156], items1, 0);
        String[] hsItems = {texts[163], texts[164], texts[165]};
        highscoreMenu = new Menu(texts[150], hsItems, 1);
        buildOptionsMenu();
    }

    private final void buildOptionsMenu() {
        // Labels show the current settings, so this rebuild is needed whenever musicOn or
        // vibrationOn changes outside the options menu.
        String[] items = {texts[musicOn ? 157 : 158], texts[vibrationOn ? 159 : 160]};
        optionsMenu = new Menu(texts[152], items, 1);
    }

    /**
     * Makes the menu current and enters state 10; a null menu is ignored. Menus of a layout other
     * than 0 with no back menu record the current one as their back target, so back returns to
     * where they were opened from.
     */
    public static final void setMenu(Menu menu) {
        if (menu == null) {
            return;
        }
        if (menu.layout != 0 && menu.backMenu == null) {
            menu.backMenu = currentMenu;
        }
        currentMenu = menu;
        menuItemHeight = BitmapFont.lineHeights[1];
        if (menu.layout == 2) {
            visibleRows = Math.min(currentMenu.size(), 5);
        } else {
            visibleRows = Math.min(currentMenu.size(), 3);
        }
        updateMenuWindow();
        state = 10;
    }

    /**
     * Handles at most one action per tick, because consumeKey clears every pending press: bit 1
     * moves up, bit 2 down, 16 or 64 select or jump, and 128 goes back. Lists wrap around at both
     * ends; text pages stop at the top and at the last full page.
     */
    public final void handleMenuKeys() {
        boolean moved = false;
        if (consumeKey(1)) {
            if (--currentMenu.selected < 0) {
                if (currentMenu.layout == 2) {
                    currentMenu.selected = 0;
                } else {
                    currentMenu.selected = currentMenu.size() - 1;
                    moved = true;
                }
            } else {
                moved = true;
            }
        } else if (consumeKey(2)) {
            int count = currentMenu.size();
            if (currentMenu.layout == 2) {
                // Text pages keep the last screenful visible
                count -= 4;
                // For a text page of 12 lines, count becomes 8 and the selection stops at 7, so
                // rows 7 to 11 form the last visible page.
                if (++currentMenu.selected >= count) {
                    currentMenu.selected = Math.max(count - 1, 0);
                } else {
                    moved = true;
                }
            } else {
                if (++currentMenu.selected >= count) {
                    currentMenu.selected = 0;
                }
                moved = true;
            }
        } else if (!consumeKey(16) && !consumeKey(64)) {
            if (consumeKey(128)) {
                if (currentMenu.backMenu != null) {
                    currentMenu.selected = 0;
                    setMenu(currentMenu.backMenu);
                } else if (currentMenu == startMenu) {
                    state = 100;
                }
            }
        } else if (currentMenu.jumpMenu != null) {
            currentMenu.jumpMenu.selected = 0;
            setMenu(currentMenu.jumpMenu);
        } else {
            activateItem(currentMenu, currentMenu.selected);
        }
        if (moved) {
            updateMenuWindow();
        }
    }

    /**
     * Text pages start the window at the selection. Lists centre the selection and pull the window
     * back at the end: with 6 items, 3 rows and selection 5, firstRow 4 gives lastRow 7, which is
     * clamped to 6 with firstRow 3.
     */
    private static final void updateMenuWindow() {
        if (currentMenu.layout == 2) {
            firstRow = currentMenu.selected;
            lastRow = Math.min(firstRow + 5, currentMenu.size());
            return;
        }
        firstRow = Math.max(0, currentMenu.selected - (visibleRows >> 1));
        lastRow = firstRow + visibleRows;
        if (lastRow >= currentMenu.size()) {
            lastRow = currentMenu.size();
            firstRow = Math.max(0, lastRow - visibleRows);
        }
    }

    /**
     * Items are matched with == against texts entries, so a match needs the menu to be built from
     * the same text objects; a menu built before a text reload matches nothing.
     */
    private final void activateItem(Menu menu, int i) {
        String selectedItem = menu.items[i];
        if (menu == mainMenu) {
            if (selectedItem == texts[148]) {
                startGame();
            } else if (selectedItem != texts[149]) {
                if (selectedItem == texts[150]) {
                    TextEntry.start(null);
                    state = 100;
                } else if (selectedItem == texts[151]) {
                    if (highscoreEnabled) {
                        setMenu(highscoreMenu);
                    }
                } else if (selectedItem == texts[152]) {
                    setMenu(optionsMenu);
                } else if (selectedItem == texts[153]) {
                    // The about page fills texts[126] with the game name and the MIDlet-Version
                    // property, shown as "?" when the property is absent.
                    String version = getAppProperty("MIDlet-Version");
                    if (version == null) {
                        version = "?";
                    }
                    System.out.println(new StringBuffer().append("GAME NAME: ").append(texts[183]).toString());
                    setMenu(createLinkMenu(texts[169], formatText(126, new String[]{texts[183], version}), menu, null));
                } else if (selectedItem == texts[154]) {
                    setMenu(confirmMenu);
                }
            }
            // Checked after the chain above. Without an upsell page, the URL is handed to
            // handleCommandString and the game loop stops, so the URL is opened while the MIDlet
            // shuts down.
            if (selectedItem == texts[168]) {
                if (upsellMenu == null) {
                    String t = getAppProperty("ms-upSellUrl");
                    if (t != null) {
                        try {
                            handleCommandString(0, t);
                        } catch (Exception e) {
                        }
                        stopRunning();
                        return;
                    }
                } else {
                    setMenu(upsellMenu);
                }
            }
            if (DemoManager.isDemoMode() && selectedItem == DemoManager.getDemoItem(0)) {
                DemoManager.handleCommand(0, null);
            }
        } else if (menu == startMenu) {
            if (selectedItem == texts[152]) {
                setMenu(optionsMenu);
            } else if (selectedItem == texts[147]) {
                setMenu(mainMenu);
                state = 40;
            }
            if (DemoManager.isDemoMode() && selectedItem == DemoManager.getDemoItem(0)) {
                DemoManager.handleCommand(0, null);
            }
        } else if (menu == optionsMenu) {
            // Each toggle flips its flag and relabels the selected row, music also starts or stops
            // through dispatchAction, and the settings are saved after any options choice.
            if (selectedItem == texts[157]) {
                musicOn = false;
                menu.setLabel(texts[158]);
                dispatchAction(1);
            } else if (selectedItem == texts[158]) {
                musicOn = true;
                menu.setLabel(texts[157]);
                dispatchAction(2);
            } else if (selectedItem == texts[159]) {
                vibrationOn = false;
                menu.setLabel(texts[160]);
            } else if (selectedItem == texts[160]) {
                vibrationOn = true;
                menu.setLabel(texts[159]);
                vibrate(250);
            }
            saveGameState(0);
        } else if (menu == highscoreMenu) {
            if (selectedItem == texts[163]) {
            } else if (selectedItem == texts[164]) {
                // Shows the list that is already cached when one exists; otherwise a fetch request
                // (type 2) is sent with empty name and score.
                if (this.highscoreFetched) {
                    setMenu(createLinkMenu(texts[164], this.highscoreList, highscoreMenu, null));
                } else {
                    submitScore(2, this.gameCode, this.portalCode, "", "");
                }
            } else if (selectedItem == texts[165]) {
                // A score is uploaded only while uploadOk is false; otherwise a text page from
                // texts[173] is shown.
                if (!uploadOk) {
                    submitScore(1, this.gameCode, this.portalCode, playerName, Integer.toString(12345));
                } else {
                    setMenu(createLinkMenu(texts[164], texts[173], highscoreMenu, null));
                }
            }
        } else if (menu == confirmMenu) {
            if (selectedItem == texts[161]) {
                stopRunning();
            } else if (selectedItem == texts[162]) {
                setMenu(mainMenu);
            }
        } else if (menu == toggleMenu) {
            if (selectedItem == texts[161]) {
                musicOn = true;
                buildOptionsMenu();
                showBrand();
            } else if (selectedItem == texts[162]) {
                musicOn = false;
                buildOptionsMenu();
                showBrand();
            }
        } else if (menu == this.langMenu) {
            loadTexts(this.languageNames[this.langMenu.selected]);
            clearLanguages();
            showMainMenu();
        }
        if (DemoManager.isDemoMode() && menu == DemoManager.getDemoItem(1)) {
            DemoManager.handleCommand(1, selectedItem);
        }
    }

    /**
     * Same as choosing from langMenu, but indexed directly; the file name list is dropped
     * afterwards, so a second call would fail.
     */
    public final void selectLanguage(int index) {
        System.out.println(this.languageNames);
        loadTexts(this.languageNames[index]);
        clearLanguages();
        showMainMenu();
    }

    /**
     * Wraps text to the 176-pixel width in font 1 and builds a layout-2 text page; backMenu is
     * where back leads and anotherMenu is where select jumps.
     */
    public static final Menu createLinkMenu(String title, String text, Menu backMenu, Menu anotherMenu) {
        Menu menu = new Menu(title, wrapText(text, 176, 1), 2);
        menu.backMenu = backMenu;
        menu.jumpMenu = anotherMenu;
        return menu;
    }

    @Override
    public final void commandAction(Command c, Displayable d) {
    }

    /**
     * Fills ten default rows: scores 100, 90 down to 10, labelled texts[170] followed by the rank
     * 1 to 10.
     */
    private final void buildScores() {
        scores = new int[10];
        scoreLabels = new String[10];
        for (int i = 0; i < 10; i++) {
            scores[i] = (10 - i) * 10;
            scoreLabels[i] = new StringBuffer().append(texts[170]).append(" ").append(i + 1).toString();
        }
    }

    /**
     * Reads highscore settings from the app properties. A missing user id comes from the property
     * named by ms-uid when that exists; otherwise 8 random characters with codes 65 to 121
     * (randomBelow(57) gives 0 to 56) are appended, and the method returns once they are.
     */
    private final void loadHighscoreConfig() {
        String m = getAppProperty("ms-highscoreUpload");
        if (m != null) {
            highscoreEnabled = m.equals("1");
        }
        if (playerName == null) {
            playerName = new String();
        }
        if (highscoreEnabled) {
            this.highscoreUrl = getAppProperty("ProvisionX-Highscore-Url");
            this.gameCode = getAppProperty("ProvisionX-Highscore-gameCode");
            this.portalCode = getAppProperty("ProvisionX-Highscore-portalCode");
            if (userId.length() == 0) {
                boolean uidNeeded = true;
                String key = getAppProperty("ms-uid");
                if (key != null) {
                    userId = getAppProperty(key);
                    if (userId != null) {
                        uidNeeded = false;
                    }
                    if (userId == null) {
                        userId = new String();
                    }
                }
                if (uidNeeded && userId.length() == 0) {
                    int count = 8;
                    while (true) {
                        int i = count;
                        count--;
                        if (i == 0) {
                            return;
                        }
                        userId = new StringBuffer().append(userId).append((char) (65 + randomBelow(57))).toString();
                    }
                }
            }
        }
    }

    /**
     * Builds the request in memory as an int type, UTF portal code and UTF game code, followed by
     * UTF key and value pairs, then starts a second thread on this object; since running is
     * already true, that thread runs performUpload. State 11 shows the waiting text meanwhile.
     */
    private final void submitScore(int type, String gameCode, String portalCode, String name, String score) {
        state = 11;
        try {
            this.requestType = type;
            this.requestBuffer = new ByteArrayOutputStream();
            this.requestWriter = new DataOutputStream(this.requestBuffer);
            this.requestWriter.writeInt(this.requestType);
            this.requestWriter.writeUTF(portalCode);
            this.requestWriter.writeUTF(gameCode);
            this.headerEnd = this.requestBuffer.size();
            this.requestWriter.writeUTF("playerName");
            this.requestWriter.writeUTF(name);
            this.requestWriter.writeUTF("scoreGroup");
            this.requestWriter.writeUTF("score");
            this.requestWriter.writeUTF("score");
            this.requestWriter.writeUTF(score);
            if (userId != null) {
                this.requestWriter.writeUTF("ep-ms-uid");
                this.requestWriter.writeUTF(userId);
            }
            new Thread(this).start();
        } catch (Exception e) {
            // Failing to build the request counts as a failed upload for type 1 and shows the
            // error page from texts[166].
            if (type == 1) {
                uploadOk = false;
            }
            setMenu(createLinkMenu(texts[164], texts[166], null, highscoreMenu));
        }
    }

    /**
     * Posts the request and parses the reply on the second thread, then hands the result to the
     * menu through setMenu. Any exception, including a status other than 200, shows the error
     * page.
     */
    private final void performUpload() {
        try {
            byte[] bytes = this.requestBuffer.toByteArray();
            // Everything after the header is XOR-obfuscated with the shared key
            byte[] key = "SECRET_KEY_PLACEHOLDER".getBytes();
            // The key index is the absolute byte position i, not the offset from headerEnd, so
            // server and client must count from the start of the buffer.
            for (int i = this.headerEnd; i < bytes.length; i++) {
                bytes[i] = (byte) (bytes[i] ^ key[i % key.length]);
            }
            this.requestBuffer.close();
            this.requestWriter.close();
            HttpConnection conn2 = (HttpConnection) Connector.open(this.highscoreUrl);
            conn2.setRequestMethod("POST");
            conn2.setRequestProperty("Content-Length", Integer.toString(bytes.length));
            conn2.setRequestProperty("Connection", "close");
            OutputStream out = conn2.openOutputStream();
            out.write(bytes);
            out.flush();
            out.close();
            DataInputStream dis2 = conn2.openDataInputStream();
            if (conn2.getResponseCode() != 200) {
                if (conn2 != null) {
                    conn2.close();
                }
                throw new Exception();
            }
            ByteArrayOutputStream resp = new ByteArrayOutputStream();
            while (true) {
                int b = dis2.read();
                if (b != -1) {
                    resp.write(b);
                } else {
                    byte[] result = resp.toByteArray();
                    resp.close();
                    dis2.close();
                    ByteArrayInputStream bais = new ByteArrayInputStream(result);
                    DataInputStream dis3 = new DataInputStream(bais);
                    // Reply layout: a long (ignored), then an int status; status 1 is followed by
                    // the player's rank, one ignored UTF, an entry count capped at 10, and two UTF
                    // strings per entry.
                    dis3.readLong();
                    int status = dis3.readInt();
                    if (status == 1) {
                        int playerRank = dis3.readInt();
                        dis3.readUTF();
                        int entries = dis3.readInt();
                        if (entries > 10) {
                            entries = 10;
                        }
                        if (playerRank != -1) {
                            // A rank of -1 leaves out the rank line; each entry becomes "n. first
                            // second" on its own line, and the result is trimmed.
                            this.highscoreList = new StringBuffer().append(texts[172]).append(playerRank).append("\n\n").toString();
                        } else {
                            this.highscoreList = "";
                        }
                        for (int i2 = 0; i2 < entries; i2++) {
                            this.highscoreList = new StringBuffer().append(this.highscoreList).append(i2 + 1).append(". ").append(dis3.readUTF()).append(" ").append(dis3.readUTF()).append("\n").toString();
                        }
                        this.highscoreList = this.highscoreList.trim();
                    }
                    if (conn2 != null) {
                        conn2.close();
                    }
                    // A successful upload sets uploadOk and saves it so later sessions skip the
                    // upload; a fetch caches the list for the next time it is shown.
                    if (this.requestType == 1) {
                        uploadOk = true;
                        saveGameState(0);
                        setMenu(highscoreMenu);
                    } else if (this.requestType == 2) {
                        this.highscoreFetched = true;
                        setMenu(createLinkMenu(texts[164], this.highscoreList, highscoreMenu, null));
                        return;
                    }
                    return;
                }
            }
        } catch (Exception e) {
            setMenu(createLinkMenu(texts[164], texts[166], null, highscoreMenu));
        }
    }

    /**
     * Reads slot slotIndex from record id slotIndex + 1 of the "TEMPLATE" store; only slot 0 has a
     * known layout, and its field order must match saveGameState exactly. A failing read leaves
     * the fields read so far changed and the rest as they were.
     */
    public static final void loadGameState(int slotIndex) {
        try {
            RecordStore rs = RecordStore.openRecordStore("TEMPLATE", true);
            if (rs.getNumRecords() > slotIndex) {
                byte[] data = rs.getRecord(slotIndex + 1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis2 = new DataInputStream(bais);
                if (0 == slotIndex) {
                    sessionCount = dis2.readInt();
                    vibrationOn = dis2.readBoolean();
                    uploadOk = dis2.readBoolean();
                    bestScore = dis2.readInt();
                    playerName = dis2.readUTF();
                    userId = dis2.readUTF();
                    highscoreText = dis2.readUTF();
                    int c = dis2.readInt();
                    // The installed qpack list is replaced only when the stored count is positive,
                    // so an empty saved list keeps the current Vector.
                    if (c > 0) {
                        qpackList = new Vector();
                        for (int i = 0; i < c; i++) {
                            qpackList.addElement(dis2.readUTF());
                        }
                    }
                    savedFlags = dis2.readByte();
                    lastSeenTime = dis2.readLong();
                    savedRank = dis2.readInt();
                    savedText = dis2.readUTF();
                }
                dis2.close();
                bais.close();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the slot's fields in the same order loadGameState reads them; a store holding no more
     * than slotIndex records gets a new record, which becomes id 1 for slot 0 in an empty store.
     * Returns false on any failure.
     */
    public static final boolean saveGameState(int slotIndex) {
        try {
            RecordStore rs = RecordStore.openRecordStore("TEMPLATE", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos2 = new DataOutputStream(baos);
            if (0 == slotIndex) {
                dos2.writeInt(sessionCount);
                dos2.writeBoolean(vibrationOn);
                dos2.writeBoolean(uploadOk);
                dos2.writeInt(bestScore);
                dos2.writeUTF(playerName);
                dos2.writeUTF(userId);
                dos2.writeUTF(highscoreText);
                dos2.writeInt(qpackList.size());
                if (qpackList.size() != 0) {
                    for (int i = 0; i < qpackList.size(); i++) {
                        dos2.writeUTF((String) qpackList.elementAt(i));
                    }
                }
                dos2.writeByte(savedFlags);
                dos2.writeLong(lastSeenTime);
                dos2.writeInt(savedRank);
                dos2.writeUTF(savedText);
            }
            byte[] data2 = baos.toByteArray();
            dos2.close();
            baos.close();
            if (rs.getNumRecords() <= slotIndex) {
                rs.addRecord(data2, 0, data2.length);
            } else {
                rs.setRecord(slotIndex + 1, data2, 0, data2.length);
            }
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final void seedRandom(long seed) {
        seededRandom.setSeed(seed);
    }

    /**
     * Takes the remainder of the absolute value of the next seeded int, so seedRandom(s) followed
     * by the same calls repeats the same results.
     */
    public static final int randomInt(int bound) {
        return Math.abs(seededRandom.nextInt()) % bound;
    }

    public static final int nextRandom() {
        return seededRandom.nextInt();
    }

    public static final void setColor(Graphics g, int color) {
        g.setColor(color);
    }

    public static final void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the store first so the data becomes the first record of a fresh store; a failed
     * delete is ignored and the existing record 1 is overwritten instead.
     */
    public static final void writeStore(String name, byte[] data) throws Exception {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        RecordStore rs = RecordStore.openRecordStore(name, true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /**
     * Opens without creating, so a missing store throws to the caller.
     */
    public static final byte[] readStoreFirst(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] r = rs.getRecord(1);
        rs.closeRecordStore();
        return r;
    }

    public static final byte[] readStoreRecord(String name, int index) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] r = rs.getRecord(index + 1);
        rs.closeRecordStore();
        return r;
    }

    /**
     * Pads with empty records so the data lands at record id index + 1: a store with 1 record and
     * index 3 gets empty records 2 and 3, then the data as record 4.
     */
    public static final void writeStoreRecord(String name, int index, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        int count = store.getNumRecords();
        if (count <= index) {
            for (int i = count; i < index; i++) {
                store.addRecord(null, 0, 0);
            }
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(index + 1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /**
     * The resource holds an int count followed by that many UTF strings; the array is replaced
     * before reading, so a failed read leaves later entries null.
     */
    public static final void loadStrings(String path) {
        try {
            InputStream is = instance.getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            texts = new String[dis.readInt()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = dis.readUTF();
            }
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * An index beyond the table returns a visible "No text: " marker instead of throwing.
     */
    public static final String getText(int i) {
        if (i < texts.length) {
            return texts[i];
        }
        return new StringBuffer().append("No text: ").append(i).toString();
    }

    /**
     * Each argument replaces the next remaining "%U" in order; for example "Play %U v%U" with
     * {"X", "1.0"} gives "Play X v1.0", and extra arguments with no "%U" left are ignored.
     */
    public static final String formatText(int id, String[] arr) {
        String s = new String(getText(id));
        if (arr.length == 1) {
            s = replaceFirst(s, "%U", arr[0]);
        } else {
            for (int i = 0; i < arr.length; i++) {
                s = replaceFirst(s, "%U", arr[i]);
            }
        }
        return s;
    }

    /**
     * Replaces only the first occurrence; text without it is returned as it was.
     */
    public static final String replaceFirst(String str, String find, String replace) {
        String result;
        int pos = str.indexOf(find);
        if (pos != -1) {
            result = new StringBuffer().append(str.substring(0, pos)).append(replace).append(str.substring(pos + find.length())).toString();
        } else {
            result = str;
        }
        return result;
    }

    /**
     * Greedy wrapping: each line grows break by break from nextBreak while its trimmed width fits
     * maxWidth, then falls back to the last fitting break. A newline ends the line and is skipped,
     * and a single word wider than the line is cut at the longest prefix that fits.
     */
    public static final String[] wrapText(String text, int maxWidth, int fontIndex) {
        Vector lines = new Vector();
        int lineStart = 0;
        int length = text.length();
        String line = null;
        int lineEnd;
        do {
            lineEnd = lineStart;
            int newlinePos = text.indexOf(10, lineEnd);
            do {
                int end = lineEnd;
                String prev = line;
                lineEnd = nextBreak(text, lineEnd);
                // A newline before the next break ends the line there, so explicit line breaks
                // always win over width.
                if (newlinePos > -1 && newlinePos < lineEnd) {
                    lineEnd = newlinePos;
                }
                line = text.substring(lineStart, lineEnd).trim();
                if (BitmapFont.stringWidth(fontIndex, line) > maxWidth) {
                    if (end == lineStart) {
                        // A single word is too wide: cut it at the widest fitting length
                        for (int i = line.length() - 1; i > 0; i--) {
                            String partial = line.substring(0, i);
                            if (BitmapFont.stringWidth(fontIndex, partial) <= maxWidth) {
                                lineEnd = end + i;
                                line = partial;
                                break;
                            }
                        }
                        break;
                    }
                    // The line went past the width, so it falls back to the previous break and the
                    // text shown before this step.
                    lineEnd = end;
                    line = prev;
                    break;
                }
                if (lineEnd == newlinePos) {
                    lineEnd++;
                    break;
                }
            } while (lineEnd < length);
            lines.addElement(line);
            lineStart = lineEnd;
        } while (lineEnd < length);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns the index just after the next break: one character on for a wide character,
     * otherwise past the next space, or earlier at any wide character. For "ab cd" from 0 the
     * space is at 2, so 3 is returned; with no space the text length is returned.
     */
    private static final int nextBreak(String text, int pos) {
        if (pos < text.length() && isWideChar(text.charAt(pos))) {
            return pos + 1;
        }
        int spacePos = 0;
        while (true) {
            int idx = text.indexOf(32, pos);
            spacePos = idx;
            // A space at the very start of the text makes the search advance pos by one and look
            // again.
            if (idx == 0) {
                pos++;
            } else {
                int end = spacePos;
                if (end == -1) {
                    end = text.length();
                } else {
                    end++;
                }
                for (int i = pos + 1; i < end; i++) {
                    if (isWideChar(text.charAt(i))) {
                        return i;
                    }
                }
                return end;
            }
        }
    }

    private static final boolean isWideChar(int ch) {
        // Characters in these code point ranges (0x2E80 to 0xABFF, 0xF900 to 0xFAFF and 0xFF00 to
        // 0xFFDF, which take in the CJK and full-width forms) may break after any character, since
        // such text has no spaces.
        return (ch >= 11904 && ch < 44032) || (ch >= 63744 && ch < 64256) || (ch >= 65280 && ch < 65504);
    }

    public static final String getAppProperty(String key) {
        // Values are trimmed so that padding in the descriptor does not break the equals checks
        // made by callers.
        String v = midlet.getAppProperty(key);
        if (v != null) {
            return v.trim();
        }
        return null;
    }

    /**
     * Gives a value from 0 to bound - 1 because the remainder is taken before the absolute value.
     */
    public static final int randomBelow(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * A match clears every pending press, not just the matched bit, so presses that arrived in the
     * same frame are dropped.
     */
    public static final boolean consumeKey(int action) {
        if ((pressedKeys & action) != 0) {
            pressedKeys = 0;
            return true;
        }
        return false;
    }

    /**
     * Any pending press counts and is cleared; used for "press any key" screens.
     */
    public static final boolean consumePressed() {
        if (pressedKeys != 0) {
            pressedKeys = 0;
            return true;
        }
        return false;
    }

    public static final void clearInput() {
        lastKey = 0;
        pressedKeys = 0;
    }

    @Override
    public final synchronized void keyPressed(int keyCode) {
        try {
            if (GameView.ignoreKeys && (keyCode == GameView.firstIgnoredKey || keyCode == GameView.secondIgnoredKey)) {
                clearInput();
                return;
            }
            int action = keyToAction(keyCode);
            if (inputBlocked) {
                clearInput();
                return;
            }
            heldKeys |= action;
            pressedKeys |= action;
            lastKey = keyCode;
            if (state == 100 && gameModel != null) {
                gameModel.onKey(keyCode, action);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final synchronized void keyReleased(int keyCode) {
        try {
            if (inputBlocked) {
                clearInput();
                return;
            }
            int action = keyToAction(keyCode);
            // Only the held mask is updated on release; pressed bits stay until consumed.
            heldKeys &= ~action;
        } catch (Exception e) {
        }
    }

    private static final void repaintCanvas() {
        // serviceRepaints blocks until paint has run, so each tick's frame is drawn before the
        // loop measures its time and sleeps.
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Skipped while a network request is waiting (state 11). Otherwise input is reset, the model
     * suspended, and when texts are loaded the current state is saved and state 4 entered; a
     * second pause while in state 4 changes nothing.
     */
    private final void handlePause() {
        pauseRequested = false;
        if (state == 11) {
            return;
        }
        clearInput();
        inputBlocked = false;
        if (gameModel != null) {
            gameModel.suspend();
        }
        if (state != 4) {
            dispatchAction(1);
            if (texts != null) {
                resumeState = state;
                state = 4;
            }
        }
    }

    // Replaces the PLTE chunk of a PNG image with the given palette chunk
    public static final byte[] replacePalette(byte[] png, byte[] palette) {
        // 37 is where the type of a chunk directly after IHDR sits (8-byte signature, 25-byte IHDR
        // chunk, 4-byte length field), used when no PLTE bytes are found.
        int pos = 37;
        int i = 0;
        while (true) {
            if (i >= png.length - 4) {
                break;
            }
            if (png[i] != 80 || png[i + 1] != 76 || png[i + 2] != 84 || png[i + 3] != 69) {
                i++;
            } else {
                pos = i;
                break;
            }
        }
        // The chunk length is the big-endian int just before the type, and the whole chunk is that
        // length plus 12 (length, type, CRC). With PLTE at 37 and length 48, bytes 33 to 92 are
        // replaced, so palette must be a complete chunk with its own length, type and CRC.
        int oldLen = ((png[pos - 4] & 255) << 24) | ((png[(pos - 4) + 1] & 255) << 16) | ((png[(pos - 4) + 2] & 255) << 8) | (png[(pos - 4) + 3] & 255);
        int chunkLength = oldLen + 12;
        byte[] newPng = new byte[(png.length - chunkLength) + palette.length];
        System.arraycopy(png, 0, newPng, 0, pos - 4);
        System.arraycopy(palette, 0, newPng, pos - 4, palette.length);
        System.arraycopy(png, (pos - 4) + chunkLength, newPng, (pos - 4) + palette.length, png.length - ((pos - 4) + chunkLength));
        return newPng;
    }

    public static final void stopRunning() {
        running = false;
    }

    /**
     * Does nothing when the screen is already current; otherwise the old screen loses focus and
     * the new one is started before it becomes current, and pending input is cleared so a key
     * meant for the old screen is not handled by the new one.
     */
    public static final void setScreen(Screen newScreen) {
        if (currentScreen != newScreen) {
            if (currentScreen != null) {
                currentScreen.setFocused(false);
            }
            newScreen.start();
            currentScreen = newScreen;
            clearInput();
        }
    }

    /**
     * Draws a black copy one pixel down and right, then white text on top; text not anchored with
     * BOTTOM (32) is moved up 2 pixels.
     */
    public static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & 32) == 0) {
            y -= 2;
        }
        setColor(g, 0);
        g.drawString(text, x + 1, y + 1, anchor);
        setColor(g, 16777215);
        g.drawString(text, x, y, anchor);
    }

    /**
     * No bounds check: qpackLabels and qpackTimes must have been allocated with room for another
     * entry.
     */
    public static final void addQpackLabel(String label, long timestamp) {
        qpackLabels[labelCount] = label;
        qpackTimes[labelCount] = timestamp;
        labelCount++;
    }

    /**
     * Looks up the minimum space recorded for the name (0 when unknown), then opens or creates the
     * store of that name to read its free space and deletes it again. Returns true only when the
     * free space is strictly greater; any error leaves it 0 and gives false.
     */
    public static final boolean hasQpackSpace(String name) {
        int requiredSize = 0;
        int availableSize = 0;
        try {
            int i = 0;
            while (true) {
                if (i >= qpackNames.length) {
                    break;
                } else if (!qpackNames[i].equals(name)) {
                    i++;
                } else {
                    requiredSize = qpackMinSpace[i];
                    break;
                }
            }
            RecordStore rs = RecordStore.openRecordStore(name, true);
            availableSize = rs.getSizeAvailable();
            rs.closeRecordStore();
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        if (availableSize > requiredSize) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 when the name is not in qpackNames.
     */
    public static final long getQpackTimestamp(String name) {
        for (int i = 0; i < qpackNames.length; i++) {
            if (name.equals(qpackNames[i])) {
                return qpackTimestamps[i];
            }
        }
        return 0L;
    }

    /**
     * The store name is texts[122] followed by profileSuffix, so it differs per language.
     */
    public static final void saveProfile(byte[] data) {
        try {
            writeStore(new StringBuffer().append(texts[122]).append(profileSuffix).toString(), data);
        } catch (Exception e) {
        }
    }

    /**
     * data is a run of up to 16 records, each an int length followed by that many bytes; the
     * index-th one is returned, and null comes back for an index of 16 or more or a failed read.
     * For index 2, two records are skipped first.
     */
    public static final byte[] readChunk(int index, byte[] data) {
        byte[] chunk = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            int i = 0;
            while (true) {
                if (i < 16) {
                    int chunkLen = dis.readInt();
                    if (index == i) {
                        chunk = new byte[chunkLen];
                        dis.read(chunk, 0, chunk.length);
                        break;
                    }
                    dis.skip(chunkLen);
                    chunk = null;
                    i++;
                } else {
                    break;
                }
            }
            bais.close();
        } catch (Exception e) {
        }
        return chunk;
    }

    /**
     * Reads the first record of the store named texts[122] plus the name, giving null when the
     * store cannot be read.
     */
    public static final byte[] loadProfileBytes(String name) {
        byte[] r = null;
        try {
            r = readStoreFirst(new StringBuffer().append(texts[122]).append(name).toString());
        } catch (Exception e) {
        }
        return r;
    }

    /**
     * Removes the name from the installed list, deletes its store and saves the list, so the next
     * loadGameState no longer lists it.
     */
    public static final void removeQpack(String name) {
        try {
            qpackList.removeElement(name);
            deleteStore(new StringBuffer().append(texts[122]).append(name).toString());
            saveGameState(0);
        } catch (Exception e) {
        }
    }

    /**
     * Builds a new info screen from texts 187 and 188 on each call, returning to the default menu,
     * with button 0 on and button 1 off.
     */
    public static final void showAbout() {
        state = 100;
        aboutScreen = new InfoScreen(Main.instance.core);
        aboutScreen.setContent(getText(187), getText(188), gameModel);
        aboutScreen.attach(Config.defaultMenu, Main.instance.core);
        aboutScreen.setButton((byte) 0, true);
        aboutScreen.setButton((byte) 1, false);
        setScreen(aboutScreen);
    }

    /**
     * Same layout as showAbout with caller-given text; the title is also kept in pendingTitle for
     * other code to read.
     */
    public static final void showLink(String title2, String text) {
        state = 100;
        pendingTitle = title2;
        linkScreen = new InfoScreen(Main.instance.core);
        linkScreen.setContent(title2, text, gameModel);
        linkScreen.attach(Config.defaultMenu, Main.instance.core);
        linkScreen.setButton((byte) 0, true);
        linkScreen.setButton((byte) 1, false);
        setScreen(linkScreen);
    }

    public static final void showInfo(String title2, String text) {
        state = 100;
        infoScreen = new InfoScreen(Main.instance.core);
        infoScreen.setContent(title2, text, gameModel);
        infoScreen.attach(Config.defaultMenu, Main.instance.core);
        infoScreen.setButton((byte) 0, true);
        infoScreen.setButton((byte) 1, false);
        setScreen(infoScreen);
    }

    /**
     * Builds a detail screen over the list screen plus a closeable sub-list of qpackLabels that
     * returns to parent. The detail screen is marked finished at once when its step index already
     * equals its step count.
     */
    public static final void showDetail(String t, String s, InfoScreen parent) {
        state = 100;
        title = t;
        subtitle = s;
        detailScreen = new InfoScreen(Main.instance.core);
        detailScreen.setContent(title, subtitle, gameModel, true);
        detailScreen.attach(listScreen, Main.instance.core);
        detailScreen.subInfo = new InfoScreen(Main.instance.core);
        detailScreen.subInfo.maxValue = percent(100);
        detailScreen.subInfo.setList("  ", null, qpackLabels, true, 0, gameModel);
        detailScreen.subInfo.selectedIndex = 0;
        detailScreen.subInfo.closeable = true;
        detailScreen.subInfo.parentInfo = detailScreen;
        detailScreen.subInfo.setButton((byte) 0, true);
        detailScreen.subInfo.setButton((byte) 1, true);
        detailScreen.subInfo.attach(parent, Main.instance.core);
        if (detailScreen.stepIndex == detailScreen.stepCount) {
            detailScreen.finished = true;
        }
        setScreen(detailScreen);
        clearInput();
    }

    /**
     * Lists the qpack names not yet installed, so items holds names minus installed entries; when
     * nothing is installed the qpackNames array itself is passed to the list.
     */
    public static final void showQpackList() {
        state = 100;
        String[] items = new String[qpackNames.length - qpackList.size()];
        int j = 0;
        if (qpackList.size() == 0) {
            items = qpackNames;
        } else {
            for (int i = 0; i < qpackNames.length; i++) {
                boolean found = false;
                int k = 0;
                while (true) {
                    if (k >= qpackList.size()) {
                        break;
                    } else if (qpackNames[i].equals((String) qpackList.elementAt(k))) {
                        found = true;
                        break;
                    } else {
                        k++;
                    }
                }
                if (!found) {
                    items[j] = qpackNames[i];
                    j++;
                }
            }
        }
        listScreen = new InfoScreen(Main.instance.core);
        listScreen.setList(texts[142], null, items, true, 0, gameModel);
        listScreen.attach(Config.defaultMenu, Main.instance.core);
        setScreen(listScreen);
    }

    public static final void showInstalledQpacks() {
        // Row 0 is texts[206] and rows 1 onward are the installed names in list order, so row i is
        // qpackList entry i - 1.
        String[] items = new String[qpackList.size() + 1];
        items[0] = texts[206];
        for (int i = 1; i < items.length; i++) {
            items[i] = (String) qpackList.elementAt(i - 1);
        }
        installedScreen = new InfoScreen(Main.instance.core);
        installedScreen.setList(texts[142], null, items, true, 0, gameModel);
        installedScreen.attach(gameModel.profileList, Main.instance.core);
        setScreen(installedScreen);
    }

    /**
     * No bounds check: the three qpack arrays must have a free slot at qpackCount.
     */
    public static final void addQpack(String name, long timestamp, int availableSpace) {
        qpackNames[qpackCount] = name;
        qpackTimestamps[qpackCount] = timestamp;
        qpackMinSpace[qpackCount] = availableSpace;
        qpackCount++;
    }

    /**
     * Counts each known name found in the installed list and returns true only when every name in
     * qpackNames was found; an empty installed list gives false at once.
     */
    public static final boolean allQpacksInstalled() {
        String item = null;
        int count = 0;
        if (qpackList.size() == 0) {
            return false;
        }
        int i = 0;
        while (true) {
            if (i < qpackNames.length) {
                int j = 0;
                while (true) {
                    if (j >= qpackList.size()) {
                        break;
                    }
                    item = (String) qpackList.elementAt(j);
                    if (qpackNames[i].equals(item)) {
                        count++;
                        break;
                    }
                    j++;
                }
                i++;
            } else {
                break;
            }
        }
        if (count == qpackNames.length) {
            return true;
        }
        return false;
    }

    /**
     * Stores the request code on the model, reloads the profiles and shows their names as a list
     * that returns to parent.
     */
    public static final void showProfileList(int request, InfoScreen parent, String title2) {
        gameModel.pendingRequest = request;
        gameModel.profileList = new InfoScreen(Main.instance.core);
        ProfileStore.loadProfiles();
        gameModel.profileList.setList(title2, null, ProfileStore.profileNames, true, 0, gameModel);
        gameModel.profileList.attach(parent, Main.instance.core);
        setScreen(gameModel.profileList);
    }

    // Sets the client's state; starts the client, or sends the state's request when it runs
    public final void setClientState(int newState) {
        // Without the host property the call is ignored and clientState stays unchanged.
        if (getAppProperty("Glu-Host") == null) {
            return;
        }
        clientState = newState;
        // Only one client thread runs at a time: when none is alive a new one runs the client loop
        // for the current profile's tag; otherwise the profile is reloaded and the waiting worker
        // woken to act on the new state.
        if (clientThread == null || !clientThread.isAlive()) {
            clientThread = new Thread() {
                public void run() {
                    try {
                        GameClient.runLoop(ProfileStore.profileTags[ProfileStore.currentIndex]);
                    } catch (Exception e) {
                    }
                }
            };
            clientThread.start();
        } else {
            GameFlow.loadProfile();
            GameClient.wakeWorker();
        }
    }

    public static final int percent(int value) {
        return (value * 100) / 100;
    }
}
