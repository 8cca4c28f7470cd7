/*
 * Draws a field map each frame in three layers: every cell's terrain colour, then the tiles of map
 * effects, then the hero's tile. All three are shifted by one view offset that centres the hero
 * and is clamped to the map edges. setMap must run before paint or terrainAt, since both read
 * cells.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Draws a field map: each cell's terrain as a plain coloured square, the cell objects' tiles
 * over it and the hero, with the view following the hero.
 */
public class TileRenderer {

    static final int CELL = 16;
    // Terrain colours: 0 none, 1 ground, 2 tall grass, 3 water, 4 wall.
    static final int[] TERRAIN = {0x000000, 0xC8B080, 0x4C9A3C, 0x3A64C8, 0x6A6A6A};

    GameState game;
    int cols;
    int rows;
    int[][] cells;

    public TileRenderer(GameState game, byte a, byte b, byte c, byte d, byte[][] dirs, int cols, int rows) {
        this.game = game;
        this.cols = cols;
        this.rows = rows;
    }

    void setMap(int[][] cells, short[] tileRows, int sub) {
        this.cells = cells;
    }

    int terrainAt(int col, int row) {
        if (row < 0 || row >= rows || col < 0 || col >= cells[row].length)
            return 0;
        // Terrain is the cell value shifted right by mapHeader[4] and masked with masks[3]. Cells
        // off the map give 0, which WorldMap.walk treats as blocked.
        return (cells[row][col] >> game.mapHeader[4]) & game.masks[3];
    }

    void paint(Graphics g) {
        int w = GameCore.screenWidth;
        int h = GameCore.screenHeight;
        // For a hero in column 10 on a 240-pixel screen: 10*16+8-120 = 48, so the hero's centre
        // lands at screen x 120.
        int viewX = game.battle.stats[0] * CELL + CELL / 2 - w / 2;
        int viewY = game.battle.stats[1] * CELL + CELL / 2 - h / 2;
        // A map smaller than the screen is centred on it.
        viewX = cols * CELL < w ? (cols * CELL - w) / 2 : Math.max(0, Math.min(viewX, cols * CELL - w));
        // A 20-row map on a 200-pixel screen clamps viewY to 0..120.
        viewY = rows * CELL < h ? (rows * CELL - h) / 2 : Math.max(0, Math.min(viewY, rows * CELL - h));
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cells[r].length; c++) {
                int t = terrainAt(c, r);
                // Terrain values beyond the table draw black, like 0.
                g.setColor(TERRAIN[t < TERRAIN.length ? t : 0]);
                g.fillRect(c * CELL - viewX, r * CELL - viewY, CELL, CELL);
            }
        for (int i = 0; i < game.effects.size(); i++) {
            Effect e = (Effect) game.effects.elementAt(i);
            if (e.tiles != null)
                game.core.drawSprite(g, tileSet(e.tiles), e.col * CELL + CELL / 2 - viewX, e.row * CELL + CELL / 2 - viewY, game.core.frameCount / 4, -1, null);
        }
        BattleField hero = game.battle;
        if (hero.tiles != null)
            game.core.drawSprite(g, tileSet(hero.tiles), hero.stats[0] * CELL + CELL / 2 - viewX, hero.stats[1] * CELL + CELL / 2 - viewY, game.core.frameCount / 4, -1, null);
    }

    /**
     * Element 0 stays null because sprite vectors keep their frames from index 1, as markUnit
     * reads them.
     */
    private java.util.Vector tileSet(short[][] tiles) {
        java.util.Vector v = new java.util.Vector();
        v.addElement(null);
        v.addElement(tiles[0]);
        return v;
    }
}
