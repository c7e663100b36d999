/*
 * Keeps three player profile slots in parallel static arrays indexed by slot, and currentIndex
 * selects the active slot. saveProfiles and loadProfiles move every slot to and from a store named
 * texts[122] + "profiles". The stored layout is one int for currentIndex, then for each slot two
 * UTF strings and eleven ints, in the order written by writeProfile. serializeProfile writes one
 * slot in that record layout, and restoreProfile reads it back and shows it in a dialog without
 * changing the arrays. All I/O errors are swallowed, so a failure leaves earlier values in place.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ProfileStore {

	/**
	 * Every array has one entry per slot, so index i in each array describes the same profile.
	 */
	public static String[] profileNames = new String[3];
	public static String[] profileTags = new String[3];
	public static int[] points = new int[3];
	public static int[] maxPoints = new int[3];
	public static int[] lives = new int[3];
	public static int[] bonuses = new int[3];
	public static int[] speeds = new int[3];
	public static int[] timers = new int[3];
	public static int[] limits = new int[3];
	public static int[] averages = new int[3];
	public static int[] penalties = new int[3];
	public static int[] counters = new int[3];
	/**
	 * Flags are cleared by initProfile but neither written nor read, so they are lost on reload.
	 */
	public static int[] flags = new int[3];
	public static int[] extras = new int[3];
	public static int currentIndex = 0;
	public static InfoScreen profileDialog;

	public static final void loadProfiles() {
		try {
			byte[] bytes;
			ByteArrayInputStream byteIn;
			DataInputStream dataIn;
			// If readStoreFirst returns null, the stream constructor throws, the exception is
			// caught and every slot keeps its current values.
			bytes = GameCanvas2.readStoreFirst(new StringBuffer().append(GameCanvas2.texts[122]).append("profiles").toString());
			byteIn = new ByteArrayInputStream(bytes);
			dataIn = new DataInputStream(byteIn);
			// readProfiles catches its own failures, so slots read before a truncated record get
			// new values while later ones keep old ones.
			readProfiles(dataIn);
			dataIn.close();
			byteIn.close();
		} catch (Exception e) {
		}
	}

	public static final void saveProfiles() {
		try {
			ByteArrayOutputStream byteOut;
			DataOutputStream dataOut;
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			writeProfiles(dataOut);
			// DataOutputStream writes straight through to the byte buffer, so toByteArray already
			// holds the full record before the streams are closed.
			GameCanvas2.writeStore(new StringBuffer().append(GameCanvas2.texts[122]).append("profiles").toString(), byteOut.toByteArray());
			dataOut.close();
			byteOut.close();
		} catch (Exception e) {
		}
	}

	public static final void readProfiles(DataInputStream dataIn) {
		try {
			int i;
			// The selected slot comes first; a stored value outside 0 to 2 makes a later
			// currentName call throw.
			currentIndex = dataIn.readInt();
			for (i = 0; i < 3; i++) {
				profileNames[i] = dataIn.readUTF();
				profileTags[i] = dataIn.readUTF();
				points[i] = dataIn.readInt();
				maxPoints[i] = dataIn.readInt();
				lives[i] = dataIn.readInt();
				bonuses[i] = dataIn.readInt();
				speeds[i] = dataIn.readInt();
				timers[i] = dataIn.readInt();
				limits[i] = dataIn.readInt();
				averages[i] = dataIn.readInt();
				penalties[i] = dataIn.readInt();
				counters[i] = dataIn.readInt();
				extras[i] = dataIn.readInt();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Order is name, tag, then eleven ints; readProfiles and restoreProfile must read the same
	 * order.
	 */
	public static final void writeProfile(int idx, DataOutputStream dataOut) {
		try {
			dataOut.writeUTF(profileNames[idx]);
			dataOut.writeUTF(profileTags[idx]);
			dataOut.writeInt(points[idx]);
			dataOut.writeInt(maxPoints[idx]);
			dataOut.writeInt(lives[idx]);
			dataOut.writeInt(bonuses[idx]);
			dataOut.writeInt(speeds[idx]);
			dataOut.writeInt(timers[idx]);
			dataOut.writeInt(limits[idx]);
			if (points[idx] != 0) {
				// The average is recomputed on every write with integer division: lives 250 and
				// points 4 give 62. With points at 0 the previous value is kept, which is 0 after
				// initProfile.
				averages[idx] = lives[idx]/points[idx];
			}

			dataOut.writeInt(averages[idx]);
			dataOut.writeInt(penalties[idx]);
			dataOut.writeInt(counters[idx]);
			dataOut.writeInt(extras[idx]);
		} catch (Exception e) {
		}

	}

	/**
	 * Returns the record for one slot without the leading currentIndex. writeProfile swallows its
	 * own errors, so a failed write can still return a partial record instead of null.
	 */
	public static final byte[] serializeProfile(int idx) {
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			writeProfile(idx, dataOut);
			byte[] bytes = byteOut.toByteArray();
			dataOut.close();
			byteOut.close();
			return bytes;
		} catch (Exception e) {
			return null;
		}
	}

	public static final void writeProfiles(DataOutputStream dataOut) {
		try {
			// Writing currentIndex first lets loadProfiles restore which slot was selected.
			dataOut.writeInt(currentIndex);

			for(int i = 0; i < 3; ++i) {
				writeProfile(i, dataOut);
			}
		} catch (Exception e) {
		}

	}
        
	public static final String currentName() {
        // currentIndex must lie between 0 and 2.
        return profileNames[currentIndex];
    }

    /**
     * initProfile moves currentIndex to each slot, so it is set back to 0 after the loop.
     */
    public static final void resetAll() {
        for (int i = 0; i < 3; i++) {
            initProfile(i);
        }
        currentIndex = 0;
    }

    public static final void initProfile(int idx) {
        // The slot becomes current as a side effect. The save store name is built from the old
        // profile name before texts[192] replaces it, so the old profile's save is the one
        // deleted.
        currentIndex = idx;
        GameCanvas2.deleteStore(new StringBuffer().append(GameCanvas2.texts[122]).append("save").append(currentName()).toString());
        profileNames[currentIndex] = GameCanvas2.texts[192];
        profileTags[currentIndex] = "";
        points[currentIndex] = 0;
        maxPoints[currentIndex] = 0;
        lives[currentIndex] = 0;
        speeds[currentIndex] = 0;
        timers[currentIndex] = 0;
        averages[currentIndex] = 0;
        counters[currentIndex] = 0;
        // The limit starts at 1000 and not 0.
        limits[currentIndex] = 1000;
        extras[currentIndex] = 0;
        penalties[currentIndex] = 0;
        flags[currentIndex] = 0;
        bonuses[currentIndex] = 0;
    }

    /**
     * The title and every value shown come from idx.
     */
    public static final void showProfileDialog(int idx, InfoScreen parent) {
        profileDialog = new InfoScreen(Main.instance.core);
        // Each label and value sit on their own lines. Lives and averages get texts[47] as a
        // prefix, and the limit gets texts[228] when it is exactly 1 and texts[229] otherwise.
        String content = new StringBuffer().append(GameCanvas2.texts[207]).append("\n").append(points[idx]).append("\n").
                append(GameCanvas2.texts[208]).append("\n").append(maxPoints[idx]).append("\n").
                append(GameCanvas2.texts[209]).append("\n").append(GameCanvas2.texts[47]).append(lives[idx]).
                append("\n").append(GameCanvas2.texts[211]).append("\n").append(speeds[idx]).append("\n").
                append(GameCanvas2.texts[212]).append("\n").append(timers[idx]).append("\n").
                append(GameCanvas2.texts[213]).append("\n").append(limits[idx]).append(" ").append(limits[idx] == 1 ? GameCanvas2.texts[228] : GameCanvas2.texts[229]).
                append("\n").append(GameCanvas2.texts[214]).append("\n").append(GameCanvas2.texts[47]).append(averages[idx]).
                append("\n").append(GameCanvas2.texts[216]).append("\n").append(counters[idx]).toString();
        profileDialog.setContent(profileNames[idx], content, GameCanvas2.gameModel);
        profileDialog.setButton((byte)0, false);
        // The dialog is attached to parent before it becomes the current screen.
        profileDialog.attach(parent, Main.instance.core);
        GameCanvas2.setScreen(profileDialog);
    }

	public static final void restoreProfile(byte[] data) {
		try {
			ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
			DataInputStream dataIn = new DataInputStream(byteIn);
			// Reads the serializeProfile layout, skipping tag, bonuses and penalties, and never
			// reading extras. Any read failure shows no dialog.
			String name = dataIn.readUTF();
			dataIn.readUTF();
			int pointsValue = dataIn.readInt();
			int maxPointsValue = dataIn.readInt();
			int livesValue = dataIn.readInt();
			dataIn.readInt();
			int speedValue = dataIn.readInt();
			int timerValue = dataIn.readInt();
			int limitValue = dataIn.readInt();
			int averageValue = dataIn.readInt();
			dataIn.readInt();
			int counterValue = dataIn.readInt();
			profileDialog = new InfoScreen(Main.instance.core);
			String content = new StringBuffer().append(GameCanvas2.texts[207]).append("\n").append(pointsValue).append("\n").append(GameCanvas2.texts[208]).append("\n").append(maxPointsValue).append("\n").append(GameCanvas2.texts[209]).append("\n").append(GameCanvas2.texts[47]).append(livesValue).append("\n").append(GameCanvas2.texts[211]).append("\n").append(speedValue).append("\n").append(GameCanvas2.texts[212]).append("\n").append(timerValue).append("\n").append(GameCanvas2.texts[213]).append("\n").append(limitValue).append(" ").append(limitValue == 1 ? GameCanvas2.texts[228] : GameCanvas2.texts[229]).append("\n").append(GameCanvas2.texts[214]).append("\n").append(GameCanvas2.texts[47]).append(averageValue).append("\n").append(GameCanvas2.texts[216]).append("\n").append(counterValue).toString();
			profileDialog.setContent(name, content, GameCanvas2.gameModel);
			profileDialog.setButton((byte)0, false);
			// Restored profiles attach to the default menu rather than to a caller-given parent.
			profileDialog.attach(Config.defaultMenu, Main.instance.core);
			GameCanvas2.setScreen(profileDialog);
			GameCanvas2.sleepTime = 100;
			dataIn.close();
			byteIn.close();
		} catch (Exception e) {
		}

	}
}
