import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It creates the game canvas once; the canvas reaches it through
 * instance.
 */
public final class Main extends MIDlet {
    public static Main instance;
    public GameCanvas2 core;

    public Main() {
        instance = this;
    }

    public final void startApp() {
        if (core == null) {
            new GameCanvas2(this);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }
}
