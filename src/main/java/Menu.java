import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The name entry of the rename house: a text box whose name the rename screen then gives the
 * selected unit, before the game canvas comes back.
 */
public class Menu implements CommandListener {

    private GameCore core;
    TextBox box;
    final Command ok = new Command("OK", Command.OK, 1);
    private final Command back = new Command("Back", Command.BACK, 2);

    void open(GameCore core) {
        this.core = core;
        box = new TextBox(core.state.texts[229], "", 8, TextField.ANY);
        box.addCommand(ok);
        box.addCommand(back);
        box.setCommandListener(this);
        Display.getDisplay(core.midlet).setCurrent(box);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == ok && box.getString().length() > 0)
            GameScreen.pendingName = box.getString();
        Display.getDisplay(core.midlet).setCurrent(core);
    }
}
