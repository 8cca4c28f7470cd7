import javax.microedition.lcdui.Graphics;

/**
 * The strip over a field map with the map's name, the hero's level and the gold.
 */
public class HudPanel {

    GameState game;
    boolean visible = true;
    int panelHeight;
    String line = "";

    public HudPanel(GameState game) {
        this.game = game;
        panelHeight = game.core.fontHeight + 4;
    }

    void update() {
        line = game.mapName + "  " + game.battle.stats[5] + game.texts[100] + "  " + Player.gold + game.texts[126];
    }

    void paint(Graphics g) {
        if (!visible)
            return;
        update();
        g.setColor(0x000000);
        g.fillRect(0, 0, GameCore.screenWidth, panelHeight);
        GameCore.drawColoredText(line, 4, 2, g, 0xFFFFFF, 0x404040, 0);
    }
}
