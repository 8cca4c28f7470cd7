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

    // The text of the last dialog that waited for a key in a watched game.
    static String shown;

    /**
     * Boots the headless phone once. Dialog keeps the first GameState it is given, so it is
     * let go for each test's game to take.
     */
    private static void boot() {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--appclassloader", "system", "--device", "org/microemu/device/large/device.xml", "Phone"});
        }
        try {
            java.lang.reflect.Field instance = Dialog.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A new game core on the headless phone, its loop not running. */
    static synchronized GameCore start() {
        boot();
        return new GameCore(midlet);
    }

    /** A new game core that notes in `shown` the text of each dialog that asks for a key. */
    static synchronized GameCore watched() {
        boot();
        shown = null;
        return new GameCore(midlet) {
            int pollKey() {
                if (Dialog.textLines != null) {
                    shown = "";
                    for (int i = 0; i < Dialog.textLines.length; i++)
                        shown += Dialog.textLines[i];
                }
                return super.pollKey();
            }
        };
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
