/**
 * Callbacks from the game client, dispatched on GameCanvas2.state and billingMode.
 */
public final class GameFlow {
    public static boolean introPending;

    /**
     * Both checks are independent, so in principle both dialogs could be shown in one call.
     */
    public static final void openMenu(byte type) {
        if (GameCanvas2.previousState == 4) {
            GameCanvas2.timeout = 100;
            InfoScreen dialog = new InfoScreen(Main.app.display);
            dialog.setup(GameCanvas2.labels[200], GameCanvas2.labels[205], GameCanvas2.menu);
            dialog.attach(GameCanvas2.menu.items, Screen.game);
            dialog.setFlag((byte)0, false);
            dialog.setFlag((byte)1, true);
            GameCanvas2.show(dialog);
        }
        if (GameCanvas2.state == 5) {
            GameCanvas2.timeout = 100;
            GameCanvas2.dialog = new InfoScreen(Main.app.display);
            String[] profile_names = new String[GameCanvas2.entries.size()];
            for (int i = 0; i < GameCanvas2.entries.size(); ++i) {
                profile_names[i] = (String)GameCanvas2.entries.elementAt(i);
            }
            GameCanvas2.dialog.setupList(GameCanvas2.labels[201], null, profile_names, true, 0, GameCanvas2.menu);
            GameCanvas2.dialog.attach(GameCanvas2.menu.items, Screen.game);
            GameCanvas2.dialog.setFlag((byte)0, true);
            GameCanvas2.dialog.setFlag((byte)1, true);
            GameCanvas2.show(GameCanvas2.dialog);
        }
    }

    /**
     * Only sound_id and label are used, and they are shown as "<sound_id>. <label>".
     */
    public static final void addEntry(byte scope, int sound_id, int duration, String label, long value, short flags) {
        String label2;
        if (GameCanvas2.state == 5) {
            label2 = sound_id + ". " + label;
            GameCanvas2.entries.addElement(label2);
        }
    }

    /**
     * Stores timestamps as strings. loadProfile later parses the selected one with
     * Integer.parseInt, so values outside the int range throw and are ignored.
     */
    public static final void addRecord(byte rank, String profile_name, long timestamp) {
        if (GameCanvas2.state == 5) {
            GameCanvas2.timestamps.addElement("" + timestamp);
        }
    }

    /**
     * The timestamp argument is used as an array size. In state 0 it sizes the record tables, but
     * only when it is non-zero.
     */
    public static final void beginLoad(byte save_script_id, byte load_script_id, String profile1, String profile2, byte[] config, short timestamp) {
        int config_size;
        if (GameCanvas2.state == 0) {
            GameCanvas2.loadIndex = 0;
            if ((config_size = timestamp) != 0) {
                GameCanvas2.recordNames = new String[config_size];
                GameCanvas2.stamps = new long[config_size];
                GameCanvas2.scores = new int[config_size];
            }
            return;
        }
        // Both branches switch to state 2 and allocate pending arrays. With id 1, leaving state 1
        // also marks the intro as pending.
        if (load_script_id == 0 && GameCanvas2.billingMode == 0) {
            GameCanvas2.previousState = GameCanvas2.state;
            GameCanvas2.state = 2;
            GameCanvas2.pendingNames = new String[timestamp];
            GameCanvas2.pendingTimes = new long[timestamp];
            GameCanvas2.pendingIndex = 0;
            GameCanvas2.playerName = profile1;
            GameCanvas2.playerToken = profile2;
        }
        if (load_script_id == 1) {
            GameCanvas2.previousState = GameCanvas2.state;
            if (GameCanvas2.previousState == 1) {
                GameFlow.introPending = true;
            }
            GameCanvas2.state = 2;
            GameCanvas2.pendingNames = new String[timestamp];
            GameCanvas2.pendingTimes = new long[timestamp];
            GameCanvas2.pendingIndex = 0;
            GameCanvas2.playerName = profile1;
            GameCanvas2.playerToken = profile2;
        }
    }

    public static final void handleSoftKey(byte key) {
        switch (GameCanvas2.state) {
            case 0: {
                if (GameCanvas2.hasSaves()) {
                    GameCanvas2.openSaves();
                    return;
                }
                GameCanvas2.openDefault();
                return;
            }
            case 1: {
                break;
            }
            // From state 2 the session opens at defaultTarget. Otherwise the target depends on the
            // previous state.
            case 2:
            case 4:
            case 6: {
                GameCanvas2.lastKey = key;
                if (GameCanvas2.state == 2) {
                    GameCanvas2.openSession(GameCanvas2.playerName, GameCanvas2.playerToken, GameCanvas2.defaultTarget);
                    return;
                }
                if (GameCanvas2.previousState == 4 || GameCanvas2.previousState == 6) {
                    GameCanvas2.openSession(GameCanvas2.playerName, GameCanvas2.playerToken, GameCanvas2.menu.items);
                    return;
                }
                GameCanvas2.openSession(GameCanvas2.playerName, GameCanvas2.playerToken, Config.menu);
            }
        }
    }

    public static final void onRecordReady(byte record_type, long sound_id, String track_url, byte[] track_data) {
        if (GameCanvas2.state == 0) {
            GameCanvas2.onRecord(track_url, sound_id, GameClient.readInt(track_data, 0));
        }
        if (GameCanvas2.state == 2) {
            GameCanvas2.onEntry(track_url, sound_id);
        }
    }

    /**
     * States outside 4, 5, 6 and 7 only send a removal request. Every network failure here is
     * ignored.
     */
    public static final void loadProfile() {
        if (GameCanvas2.state != 4 && GameCanvas2.state != 6 && GameCanvas2.state != 7) {
            if (GameCanvas2.state == 5) {
                try {
                    GameCanvas2.entries.removeAllElements();
                    GameCanvas2.timestamps.removeAllElements();
                    String type;
                    // Falls back to "DEFAULT" when no Glu-Scope setting exists.
                    if ((type = GameCanvas2.getSetting("Glu-Scope")) == null) {
                        type = "DEFAULT";
                    }
                    GameClient.sendRecord(type, "profile", 0, (short)10, (byte)1, true, 0, 0, "", 0L);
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
        if (GameCanvas2.state == 4) {
            try {
                GameClient.sendLookup(ProfileStore.currentState());
                GameClient.sendEntry(Config.gameTag, "profile", ProfileStore.weightTotals[ProfileStore.currentIndex], (short)1);
                GameClient.writeField("profile", ProfileStore.serializeProfile(ProfileStore.currentIndex));
                GameClient.sendStatus();
                GameClient.wakeWorker();
            }
            catch (Exception ex) {}
            return;
        }
        if (GameCanvas2.state == 6) {
            try {
                // The selected dialog row chooses the timestamp, so the order of the timestamps
                // list must match the order of entries.
                GameClient.sendNamed((byte)1, "PROFILE", Integer.parseInt((String)GameCanvas2.timestamps.elementAt(GameCanvas2.dialog.selectedIndex)));
                GameClient.wakeWorker();
            }
            catch (Exception ex) {}
            return;
        }
        if (GameCanvas2.state == 7) {
            try {
                String param;
                // Only "1" triggers the PLAY removal. Any other value only resets the timeout.
                if ((param = GameClient.getMeta("billing")) != null) {
                    if (param.equals("1")) {
                        GameClient.sendRemove("PLAY");
                        GameClient.wakeWorker();
                    } else {
                        GameCanvas2.timeout = 100;
                    }
                }
            }
            catch (Exception ex) {}
            return;
        }
    }

    public static final void saveName(byte cmd, String event_type, String event_data, int string_id, long value) {
        // The tag is set only when the existing one is empty or a single character.
        if (ProfileStore.profileTags[ProfileStore.currentIndex].length() <= 1) {
            ProfileStore.profileTags[ProfileStore.currentIndex] = event_type;
        }
        GameFlow.loadProfile();
    }

    public static final void sendReport(byte topic, short id, String data, String link_text) {
        GameCanvas2.sendMessage(data, new StringBuffer().append(link_text).append("-").append(topic).append("-").append(id).toString());
    }

    public static final void setTimestamp(byte priority, long ts, short lifetime) {
        GameCanvas2.timestamp = ts;
    }

    /**
     * Every billing mode from 0 to 3 does the same reset.
     */
    public static final void refresh(byte action) {
        if (GameCanvas2.billingMode == 1) {
            GameCanvas2.menu.reset();
        } else if (GameCanvas2.billingMode == 2) {
            GameCanvas2.menu.reset();
        } else if (GameCanvas2.billingMode == 3) {
            GameCanvas2.menu.reset();
        } else if (GameCanvas2.billingMode == 0) {
            GameCanvas2.menu.reset();
        }
    }

    /**
     * Mode 1 sends 61 only while the countdown is at its maximum. Mode 0 decrements the countdown
     * on each call and sends 63 once it reaches 0, and on every later tick as well.
     */
    public static final void tick() {
        try {
            if (GameCanvas2.billingMode == 1) {
                if (GameCanvas2.countdown == Config.maxCountdown) {
                    GameClient.sendSimple((byte)61);
                    GameClient.wakeWorker();
                }
            } else {
                if (GameCanvas2.billingMode == 0 && --GameCanvas2.countdown <= 0) {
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
     * Each recognised command sets billingMode and restarts. A value that fails to parse throws
     * before any state changes.
     */
    public static final void handleCommand(byte target, byte code, byte a, byte b, String value) {
        if (target == 1 && code == 1 && a == 4) {
            GameCanvas2.countdown = Integer.parseInt(value);
            GameCanvas2.billingMode = 1;
            GameCanvas2.restart(0);
        }
        if (target == 2 && code == 2 && a == 4) {
            GameCanvas2.countdown = Integer.parseInt(value);
            GameCanvas2.billingMode = 1;
            GameCanvas2.restart(0);
        }
        if (target == 1 && code == 2 && a == 4) {
            GameCanvas2.countdown = Integer.parseInt(value);
            GameCanvas2.billingMode = 0;
            GameCanvas2.restart(0);
        }
        if (target == 2 && code == 2 && a == 1) {
            GameCanvas2.timestamp = Long.parseLong(value);
            GameCanvas2.billingMode = 2;
            GameCanvas2.restart(0);
        }
        if (target == 2 && code == 0 && a == 3) {
            GameCanvas2.billingMode = 3;
            GameCanvas2.restart(0);
        }
    }

    public static final void showDialog(byte level, int timeout) {
        GameCanvas2.timeout = 100;
        InfoScreen dialog = new InfoScreen(Main.app.display);
        dialog.setup(GameCanvas2.labels[200], GameCanvas2.labels[205], GameCanvas2.menu);
        dialog.attach(GameCanvas2.menu.items, Screen.game);
        dialog.setFlag((byte)0, false);
        dialog.setFlag((byte)1, true);
        GameCanvas2.show(dialog);
    }

    public static final void handleExit(byte action, byte code) {
        if (GameCanvas2.previousState == 4) {
            if (code == 6) {
                GameCanvas2.showMenu(GameCanvas2.menu.items);
                return;
            }
            try {
                GameClient.sendRecord(Config.gameTag, "profile", 0, (short)10, (byte)1, true, 0, 0, "", 0L);
            }
            catch (Exception ex) {}
            return;
        }
        if (code == 6) {
            GameCanvas2.showMenu(Config.menu);
            GameCanvas2.timeout = 100;
        }
    }

    /**
     * In state 1 the packet is applied, recorded and prompted, and then the state moves to 3, so a
     * second packet will not repeat this.
     */
    public static final void onDataReceived(byte variant, byte[] byte_data) {
        if (GameCanvas2.state == 1) {
            GameCanvas2.onPacket(byte_data);
            GameCanvas2.history.addElement(GameCanvas2.current);
            GameCanvas2.restart(0);
            GameCanvas2.showPrompt(GameCanvas2.getText(143), GameCanvas2.getText(144));
            GameCanvas2.state = 3;
            try {
                if (GameFlow.introPending) {
                    GameClient.sendSimple((byte)61);
                    GameClient.wakeWorker();
                }
            }
            catch (Exception ex) {}
            return;
        }
        if (GameCanvas2.state == 6) {
            ProfileStore.restoreProfile(byte_data);
        }
    }
}
