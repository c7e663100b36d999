import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's tunes through the media API. Tune n is the resource /tune<n>.mid; a tune that
 * cannot be played is skipped.
 */
public final class DevicePlatform {
    private static Player player;
    private static String[] tunes;

    public DevicePlatform() {
        tunes = new String[]{"/tune0.mid"};
    }

    // Starts the current tune again after a stop
    public static final void start() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
        }
    }

    public static final void play(int index) {
        if (player != null) {
            player.close();
            player = null;
        }
        if (index < 0 || index >= tunes.length) {
            return;
        }
        try {
            player = Manager.createPlayer(ResourceLoader.openStream(tunes[index]), "audio/midi");
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public static final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    public static final boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }
}
