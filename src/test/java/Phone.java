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
        try {
            // Dialog keeps the first GameState it is given; each test's game gets its own.
            java.lang.reflect.Field instance = Dialog.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return new GameCore(midlet);
    }

    /**
     * Binds Dialog's single instance to this core's game, as the phone's one game has it; an
     * earlier test's game would otherwise keep it and poll that game's keys.
     */
    static void bindDialog(GameCore core) {
        try {
            java.lang.reflect.Field f = Dialog.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Dialog.getInstance(core.state);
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
