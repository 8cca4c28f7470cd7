import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * Starts MicroEmulator without a window, once, and builds a fresh game on it for each test:
 * the real GameCore, GameState and StageLoader, with keys queued as the phone would send them.
 */
public class Phone extends MIDlet {

    static MIDlet midlet;

    protected void startApp() {
        midlet = this;
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** A new game core on the headless phone, its loop not running. */
    static synchronized GameCore start() {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--appclassloader", "system", "--device", "org/microemu/device/large/device.xml", "Phone"});
        }
        return new GameCore(midlet);
    }

    /** Queues keys for GameCore.pollKey, as keyPressed does. */
    static void keys(GameCore core, int[] codes) {
        for (int i = 0; i < codes.length; i++)
            core.keyPressed(codes[i]);
    }

    /** Presses each key in turn, handing it to the game as the loop does. */
    static void press(GameCore core, int[] codes) {
        for (int i = 0; i < codes.length; i++)
            core.state.handleKey(codes[i]);
    }
}
