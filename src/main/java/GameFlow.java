/**
 * Callbacks from the game client, dispatched on GameCanvas2.clientState and billingMode.
 */
public final class GameFlow {
    /**
     * Set by beginLoad when load script 1 starts from client state 1; onDataReceived then sends
     * message 61 after it saves the received profile.
     */
    public static boolean introPending;

    /**
     * The two checks are independent, so both blocks can run in one call. Previous state 4 shows a
     * two-button dialog built from texts 200 and 205, and client state 5 shows the collected
     * entries as a list.
     */
    public static final void openMenu(byte type) {
        if (GameCanvas2.previousState == 4) {
            GameCanvas2.sleepTime = 100;
            InfoScreen dialog = new InfoScreen(Main.instance.core);
            dialog.setContent(GameCanvas2.texts[200], GameCanvas2.texts[205], GameCanvas2.gameModel);
            dialog.attach(Config.defaultMenu, Screen.game);
            dialog.setButton((byte)0, false);
            dialog.setButton((byte)1, true);
            GameCanvas2.setScreen(dialog);
        }
        if (GameCanvas2.clientState == 5) {
            GameCanvas2.sleepTime = 100;
            GameCanvas2.extraScreen = new InfoScreen(Main.instance.core);
            // entries holds the "<rank>. <label>" strings that addEntry appended, and the cast
            // requires every element to be a String.
            String[] profile_names = new String[GameCanvas2.entries.size()];
            for (int i = 0; i < GameCanvas2.entries.size(); ++i) {
                profile_names[i] = (String)GameCanvas2.entries.elementAt(i);
            }
            // The list screen is kept in a static field because loadProfile reads its
            // selectedIndex in state 6 to pick a timestamp.
            GameCanvas2.extraScreen.setList(GameCanvas2.texts[201], null, profile_names, true, 0, GameCanvas2.gameModel);
            GameCanvas2.extraScreen.attach(Config.defaultMenu, Screen.game);
            GameCanvas2.extraScreen.setButton((byte)0, true);
            GameCanvas2.extraScreen.setButton((byte)1, true);
            GameCanvas2.setScreen(GameCanvas2.extraScreen);
        }
    }

    /**
     * Only rank and label are used, and they are shown as "<rank>. <label>".
     */
    public static final void addEntry(byte scope, int rank, int duration, String label, long value, short flags) {
        if (GameCanvas2.clientState == 5) {
            // loadProfile pairs the selected row of entries with the same index in timestamps, so
            // the two lists rely on being appended in the same order.
            GameCanvas2.entries.addElement(rank + ". " + label);
        }
    }

    /**
     * Stores timestamps as strings. loadProfile later parses the selected one with
     * Long.parseLong.
     */
    public static final void addRecord(byte rank, String profile_name, long timestamp) {
        if (GameCanvas2.clientState == 5) {
            GameCanvas2.timestamps.addElement("" + timestamp);
        }
    }

    /**
     * The short named timestamp is used as an array length, not a time. In state 0 the call only
     * prepares the qpack arrays. In other states it moves to state 2 for load script 0, but only
     * while savedFlags is 0, or for load script 1.
     */
    public static final void beginLoad(byte save_script_id, byte load_script_id, String profile1, String profile2, byte[] config, short timestamp) {
        int config_size;
        if (GameCanvas2.clientState == 0) {
            GameCanvas2.qpackCount = 0;
            // With 0 the existing qpack arrays are kept; for example, 3 allocates three names,
            // three timestamps and three minimum sizes.
            if ((config_size = timestamp) != 0) {
                GameCanvas2.qpackNames = new String[config_size];
                GameCanvas2.qpackTimestamps = new long[config_size];
                GameCanvas2.qpackMinSpace = new int[config_size];
            }
            return;
        }
        if (load_script_id == 0 && GameCanvas2.savedFlags == 0) {
            // The state before the switch is kept in previousState, which openMenu and handleExit
            // later test.
            GameCanvas2.previousState = GameCanvas2.clientState;
            GameCanvas2.clientState = 2;
            GameCanvas2.qpackLabels = new String[timestamp];
            GameCanvas2.qpackTimes = new long[timestamp];
            GameCanvas2.labelCount = 0;
            GameCanvas2.title = profile1;
            GameCanvas2.subtitle = profile2;
        }
        if (load_script_id == 1) {
            GameCanvas2.previousState = GameCanvas2.clientState;
            // Only a load that starts from state 1 marks the intro as pending.
            if (GameCanvas2.previousState == 1) {
                GameFlow.introPending = true;
            }
            GameCanvas2.clientState = 2;
            GameCanvas2.qpackLabels = new String[timestamp];
            GameCanvas2.qpackTimes = new long[timestamp];
            GameCanvas2.labelCount = 0;
            GameCanvas2.title = profile1;
            GameCanvas2.subtitle = profile2;
        }
    }

    /**
     * State 0 lists qpacks, either the installed ones or the full list. States 2, 4 and 6 store
     * the key in flagByte and show the same detail screen from title and subtitle on every path.
     * State 1 and all other states do nothing.
     */
    public static final void handleSoftKey(byte key) {
        switch (GameCanvas2.clientState) {
            case 0: {
                if (GameCanvas2.allQpacksInstalled()) {
                    GameCanvas2.showInstalledQpacks();
                    return;
                }
                GameCanvas2.showQpackList();
                return;
            }
            case 1: {
                break;
            }
            case 2:
            case 4:
            case 6: {
                GameCanvas2.flagByte = key;
                if (GameCanvas2.clientState == 2) {
                    GameCanvas2.showDetail(GameCanvas2.title, GameCanvas2.subtitle, Config.defaultMenu);
                    return;
                }
                if (GameCanvas2.previousState == 4 || GameCanvas2.previousState == 6) {
                    GameCanvas2.showDetail(GameCanvas2.title, GameCanvas2.subtitle, Config.defaultMenu);
                    return;
                }
                GameCanvas2.showDetail(GameCanvas2.title, GameCanvas2.subtitle, Config.defaultMenu);
            }
        }
    }

    public static final void onRecordReady(byte record_type, long timestamp, String name, byte[] data) {
        if (GameCanvas2.clientState == 0) {
            // In state 0 the first int of the payload is passed along with the name and timestamp;
            // in state 2 only the name and timestamp are used.
            GameCanvas2.addQpack(name, timestamp, GameClient.readInt(data, 0));
        }
        if (GameCanvas2.clientState == 2) {
            GameCanvas2.addQpackLabel(name, timestamp);
        }
    }

    /**
     * Dispatches on clientState, and each branch swallows its own exceptions. States 4, 6 and 7
     * have their own branches below. State 5 re-requests the profile records, and every other
     * state sends a remove for "PACKS".
     */
    public static final void loadProfile() {
        if (GameCanvas2.clientState != 4 && GameCanvas2.clientState != 6 && GameCanvas2.clientState != 7) {
            if (GameCanvas2.clientState == 5) {
                try {
                    // Both lists are cleared before the request so that entries and timestamps
                    // refill from index 0 together.
                    GameCanvas2.entries.removeAllElements();
                    GameCanvas2.timestamps.removeAllElements();
                    GameClient.sendRecord(Config.gameTag, "profile", 0, (short)10, (byte)1, true, 0, 0, "", 0L);
                    GameClient.wakeWorker();
                }
                catch (Exception ex) {}
                return;
            }
            try {
                GameClient.sendRemove("PACKS");
            }
            catch (Exception ex) {}
            return;
        }
        if (GameCanvas2.clientState == 4) {
            try {
                // State 4 uploads the current profile: it sends a lookup by name, a score entry,
                // the serialized profile blob and a status, then wakes the worker.
                GameClient.sendLookup(ProfileStore.currentName());
                GameClient.sendEntry(Config.gameTag, "profile", ProfileStore.points[ProfileStore.currentIndex], (short)1);
                GameClient.writeBlob("profile", ProfileStore.serializeProfile(ProfileStore.currentIndex));
                GameClient.sendStatus();
                GameClient.wakeWorker();
            }
            catch (Exception ex) {}
            return;
        }
        if (GameCanvas2.clientState == 6) {
            try {
                // A non-numeric stored timestamp or an out-of-range selectedIndex throws, and the
                // catch below swallows it.
                GameClient.sendNamed((byte)1, "PROFILE", Long.parseLong((String)GameCanvas2.timestamps.elementAt(GameCanvas2.extraScreen.selectedIndex)));
                GameClient.wakeWorker();
            }
            catch (Exception ex) {}
            return;
        }
        if (GameCanvas2.clientState == 7) {
            try {
                String param;
                // A "billing" value of "1" sends a remove for "PLAY"; any other value only sets
                // sleepTime to 100, and null does nothing.
                if ((param = GameClient.getMeta("billing")) != null) {
                    if (param.equals("1")) {
                        GameClient.sendRemove("PLAY");
                        GameClient.wakeWorker();
                    } else {
                        GameCanvas2.sleepTime = 100;
                    }
                }
            }
            catch (Exception ex) {}
            return;
        }
    }

    public static final void saveName(byte cmd, String key, String event_data, int string_id, long value) {
        // The key replaces the current profile's tag only when that tag has at most one character.
        if (ProfileStore.profileTags[ProfileStore.currentIndex].length() <= 1) {
            ProfileStore.profileTags[ProfileStore.currentIndex] = key;
        }
        GameFlow.loadProfile();
    }

    public static final void sendReport(byte topic, short id, String data, String link_text) {
        // Example: topic 3, id 7 and link text "E" give "E-3-7".
        GameCanvas2.showInfo(data, new StringBuffer().append(link_text).append("-").append(topic).append("-").append(id).toString());
    }

    public static final void setTimestamp(byte priority, long ts, short lifetime) {
        GameCanvas2.lastSeenTime = ts;
    }

    /**
     * Each savedFlags value from 0 to 3 reloads the model; any other value does nothing.
     */
    public static final void refresh(byte action) {
        if (GameCanvas2.savedFlags == 1) {
            GameCanvas2.gameModel.reload();
        } else if (GameCanvas2.savedFlags == 2) {
            GameCanvas2.gameModel.reload();
        } else if (GameCanvas2.savedFlags == 3) {
            GameCanvas2.gameModel.reload();
        } else if (GameCanvas2.savedFlags == 0) {
            GameCanvas2.gameModel.reload();
        }
    }

    public static final void tick() {
        try {
            // savedFlags 1 sends 61 only when savedRank equals Config.maxCountdown. For savedFlags
            // 0, the && makes the decrement happen only in that mode, and 63 is sent on every tick
            // once savedRank reaches 0 or less.
            if (GameCanvas2.savedFlags == 1) {
                if (GameCanvas2.savedRank == Config.maxCountdown) {
                    GameClient.sendSimple((byte)61);
                    GameClient.wakeWorker();
                }
            } else {
                if (GameCanvas2.savedFlags == 0 && --GameCanvas2.savedRank <= 0) {
                    try {
                        GameClient.sendSimple((byte)63);
                        GameClient.wakeWorker();
                    }
                    catch (Exception ex) {}
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Each matching triple stores the value and a mode in savedFlags, then saves the state.
     * Example: target 1, code 2, a 4 with "30" sets savedRank to 30 and starts the mode-0
     * countdown that tick runs. A non-numeric value throws a NumberFormatException from this
     * method.
     */
    public static final void handleCommand(byte target, byte code, byte a, byte b, String value) {
        if (target == 1 && code == 1 && a == 4) {
            GameCanvas2.savedRank = Integer.parseInt(value);
            GameCanvas2.savedFlags = 1;
            GameCanvas2.saveGameState(0);
        }
        if (target == 2 && code == 2 && a == 4) {
            GameCanvas2.savedRank = Integer.parseInt(value);
            GameCanvas2.savedFlags = 1;
            GameCanvas2.saveGameState(0);
        }
        if (target == 1 && code == 2 && a == 4) {
            GameCanvas2.savedRank = Integer.parseInt(value);
            GameCanvas2.savedFlags = 0;
            GameCanvas2.saveGameState(0);
        }
        if (target == 2 && code == 2 && a == 1) {
            GameCanvas2.lastSeenTime = Long.parseLong(value);
            GameCanvas2.savedFlags = 2;
            GameCanvas2.saveGameState(0);
        }
        if (target == 2 && code == 0 && a == 3) {
            GameCanvas2.savedFlags = 3;
            GameCanvas2.saveGameState(0);
        }
    }

    /**
     * Builds the same two-button dialog that openMenu shows for previous state 4, but with no
     * state check.
     */
    public static final void showDialog(byte level, int timeout) {
        GameCanvas2.sleepTime = 100;
        InfoScreen dialog = new InfoScreen(Main.instance.core);
        dialog.setContent(GameCanvas2.texts[200], GameCanvas2.texts[205], GameCanvas2.gameModel);
        dialog.attach(Config.defaultMenu, Screen.game);
        dialog.setButton((byte)0, false);
        dialog.setButton((byte)1, true);
        GameCanvas2.setScreen(dialog);
    }

    public static final void handleExit(byte action, byte code) {
        // Coming from state 4, code 6 returns to the default menu and any other code re-requests
        // the profile records. Outside state 4 only code 6 acts, and it also sets sleepTime to
        // 100.
        if (GameCanvas2.previousState == 4) {
            if (code == 6) {
                GameCanvas2.setScreen(Config.defaultMenu);
                return;
            }
            try {
                GameClient.sendRecord(Config.gameTag, "profile", 0, (short)10, (byte)1, true, 0, 0, "", 0L);
            }
            catch (Exception ex) {}
            return;
        }
        if (code == 6) {
            GameCanvas2.setScreen(Config.defaultMenu);
            GameCanvas2.sleepTime = 100;
        }
    }

    public static final void onDataReceived(byte variant, byte[] byte_data) {
        // In state 1 the received bytes are saved as a profile, profileSuffix is added to
        // qpackList, the state is saved and a link screen from texts 143 and 144 is shown before
        // the state moves to 3.
        if (GameCanvas2.clientState == 1) {
            GameCanvas2.saveProfile(byte_data);
            GameCanvas2.qpackList.addElement(GameCanvas2.profileSuffix);
            GameCanvas2.saveGameState(0);
            GameCanvas2.showLink(GameCanvas2.getText(143), GameCanvas2.getText(144));
            GameCanvas2.clientState = 3;
            try {
                if (GameFlow.introPending) {
                    GameClient.sendSimple((byte)61);
                    GameClient.wakeWorker();
                }
            }
            catch (Exception ex) {}
            return;
        }
        if (GameCanvas2.clientState == 6) {
            // In state 6, which loadProfile uses to request a selected profile, the received bytes
            // are restored into ProfileStore.
            ProfileStore.restoreProfile(byte_data);
        }
    }
}
