/*
 * Provides the full-screen canvas and the device glue for the game. It fixes the screen size at
 * 176 by 220 and keeps static font tables and key settings. On showNotify it resumes the game
 * model, and on hideNotify it stops sound and raises the pause flags in GameCanvas2. performAction
 * routes sound requests to DevicePlatform. handleCommandString passes a link to the MIDlet or
 * switches bitmap fonts on or off. keyToAction turns key codes into single-bit masks, which
 * callers test with GameCanvas2.consumeKey.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameView extends GameCanvas {

	public static boolean bitmapFonts = true;
	/**
	 * By MIDP constants these are system-face fonts: small bold, medium bold and large plain.
	 */
	public static final Font[] fonts = new Font[]{Font.getFont(0, 1, 8), Font.getFont(0, 1, 0), Font.getFont(0, 0, 16)};
	/**
	 * Top and bottom padding of each system font in fonts, in pairs.
	 */
	public static final int[] fontPadding = new int[]{-1, 0, -1, -1, -1, -2};
	public static int[] fontTypes = new int[]{0, 1, 1, 1};
	public static final int[] fontResources = new int[]{65614, 65615, 65614, 65615, 65614, 65615, 65614, 65615};
	public static final int[] fontSlots = new int[]{2, -1, 2, -1, 0, -1, 0, -1};
	public static final byte[] keyLevels = new byte[]{5, 11, 17, 17, 17, 17};

	public static int currentWidth;
	public static int currentHeight;
	public Display display;
	public static int screenWidth;
	public static int screenHeight;
	public static String[] labels;
	public static Main midlet;
	public static int firstIgnoredKey;
	public static int secondIgnoredKey;
	public static boolean ignoreKeys;

	static {
		new DevicePlatform();
		firstIgnoredKey = -11;
		secondIgnoredKey = -8;
		ignoreKeys = true;
		String[] keyNames = new String[]{"2", "8", "4", "6", "1", "3", "7", "9"};
	}

	public GameView(Main midlet) {
		// Passing false keeps the normal keyPressed events instead of suppressing them for
		// polling.
		super(false);
		setFullScreenMode(true);
		GameView.midlet = midlet;
		// The size is fixed rather than read from the device; DemoManager draws against the same
		// 220 and 175 pixel limits.
		screenWidth = 176;
		screenHeight = 220;
		currentWidth = screenWidth;
		currentHeight = screenHeight;
	}

	public final void setDisplayable(Displayable displayable) {
		// A null displayable is ignored, and setCurrent is called only when the screen actually
		// changes.
		if (displayable == null) {
			return;
		}
		if (display.getCurrent() != displayable) {
			display.setCurrent(displayable);
		}
	}

	public void paint(Graphics g) {
	}

	public final void showNotify() {
		// The game model may not exist yet, so it is resumed only when present.
		if (GameCanvas2.gameModel != null) {
			GameCanvas2.gameModel.resume();
		}
		GameCanvas2.paused = false;
	}

	public final void hideNotify() {
		// Action 1 stops sound first. showNotify later clears paused but leaves pauseRequested
		// set.
		dispatchAction(1);
		GameCanvas2.pauseRequested = true;
		GameCanvas2.paused = true;
	}

	public static final void vibrate(int value) {
		// Nothing happens when vibration is off, and any exception from vibrate is swallowed.
		try {
			if (GameCanvas2.vibrationOn) {
				Display.getDisplay(Main.instance).vibrate(value);
			}
		} catch (Exception e) {
		}

	}

	public static final int dispatchAction(int type) {
		// Action types that take no value use 0 as the value.
		return performAction(type, 0);
	}

	/**
	 * Type 2 returns 1 while sound is playing; every other type returns 0. Type 3 records the tune
	 * only when music is on, so lastTune keeps the last tune actually started.
	 */
	public static final int performAction(int type, int value) {
		switch (type) {
			case 0:
				DevicePlatform.start();
				break;
			case 1:
				DevicePlatform.stop();
				break;
			case 2:
				if (DevicePlatform.isPlaying()) {
					return 1;
				}

				return 0;
			case 3:
				// Tunes play only while the options allow them.
				if (GameCanvas2.musicOn) {
					GameCanvas2.lastTune = value;
					DevicePlatform.play(value);
				}
		}

		return 0;
	}

	public static final int handleCommandString(int type, String str) throws Exception {
		// Type 0 lets exceptions from platformRequest reach the caller. Type 1 turns bitmap fonts
		// on only for exactly "1", and a null str throws.
		switch (type) {
			case 0:
				midlet.platformRequest(str);
				break;
			case 1:
				bitmapFonts = str.equals("1");
		}

		return 0;
	}

	// Maps a key code to the game's key bit mask
	public final int keyToAction(int key) {
		// Masks are 1 up, 2 down, 4 left, 8 right, 16 fire, 256 to 2048 the corner digits and 4096
		// star. Codes -6 and -7 give 64 and 128, swapped when leftHandedKeys is set. Digits are
		// tested before getGameAction, so key 2 always gives 1 whatever the device maps it to.
		if (key == KEY_NUM5) {
			return 16;
		} else if (key == -6) {
			return !GameCanvas2.leftHandedKeys ? 64 : 128;
		} else if (key == -7) {
			return !GameCanvas2.leftHandedKeys ? 128 : 64;
		} else if (key == KEY_NUM2) {
			return 1;
		} else if (key == KEY_NUM8) {
			return 2;
		} else if (key == KEY_NUM4) {
			return 4;
		} else if (key == KEY_NUM6) {
			return 8;
		} else if (key == KEY_NUM1) {
			return 256;
		} else if (key == KEY_NUM3) {
			return 512;
		} else if (key == KEY_NUM7) {
			return 1024;
		} else if (key == KEY_NUM9) {
			return 2048;
		} else if (key == KEY_STAR) {
			return 4096;
		} else {
			// Other keys fall back to game actions, so a joystick UP gives 1 just as key 2 does;
			// anything unmapped gives 8192, never 0.
			switch (getGameAction(key)) {
				case UP:
					return 1;
				case LEFT:
					return 4;
				case RIGHT:
					return 8;
				case DOWN:
					return 2;
				case FIRE:
					return 16;
				default:
					return 8192;
			}
		}
	}
}
