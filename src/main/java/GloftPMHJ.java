/*
 * MIDlet lifecycle entry that builds one static GameCanvas in its constructor, shows it on each
 * start, and on destroy stops audio before dropping the canvas.
 */
import javax.microedition.midlet.MIDlet;

public class GloftPMHJ extends MIDlet {
    public static GameCanvas game;
    public static GloftPMHJ instance;

    public GloftPMHJ() {
        System.gc();
        game = new GameCanvas();
        instance = this;
    }

    public final void startApp() {
        game.showDisplay();
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        // Must run before game is nulled, since the canvas is unreachable afterwards.
        game.shutdownAudio();
        game = null;
        System.gc();
        notifyDestroyed();
    }
}
