import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: builds the game canvas, shows it and runs its loop.
 */
public class GameMIDlet extends MIDlet {

    private GameCore core;

    protected void startApp() {
        if (core == null)
            core = new GameCore(this);
        Display.getDisplay(this).setCurrent(core);
        core.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (core != null)
            core.thread = null;
    }
}
