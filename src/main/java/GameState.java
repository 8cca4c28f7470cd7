import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The running game: the texts, the stage StageLoader loads, the hero's and the enemy side, the
 * battle state that GameScreen and BattleView share, and the title and walking that lead into
 * the screens.
 */
public class GameState {

    public static int barHeight = 48;
    public static int statusHeight = 28;
    public static byte headerHeight = 16;
    public static byte bottomMargin = 58;
    public static byte currentMode = 0;
    public static byte cursorIndex = 0;
    public static byte mapIndex = 0;
    // Step per facing stats[9]: up, down, left, right, in the order of key codes -1 to -4.
    public static final byte[][] directions = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
    public static boolean extraEnabled = false;
    // Slot s of saveGame is labelled at s + 1; entry 0 is the heading of the slot list.
    public static String[] saveNames = new String[4];
    public static final int HUD_OFFSET_TALL = 16;
    public static final int HUD_OFFSET_SHORT = 16;

    // Game-state ids of `state`.
    static final int TITLE = 0;
    static final int FIELD = 1;
    static final int BATTLE = 2;

    GameCore core;
    // One string table under the names the screens read it by.
    String[] messages;
    String[] texts;
    char markupOpen = '&';
    char markupClose = '*';
    char lineBreak = '\n';
    char separator = '/';
    String suffix = "\n";
    Random random = new Random();

    // ── Sides ─────────────────────────────────────────────────────────
    BattleField battle;
    BattleField enemyField;
    byte partySize = 0;
    WorldMap tiles;

    // ── Battle state shared by GameScreen and BattleView ──────────────
    byte screenMode = -1;
    byte menuCursor = 0;
    byte boxX = -1;
    Vector areas = new Vector();
    int areaCount = 0;
    int selectedArea = 0;
    byte targetPosition = -1;
    int nextTarget = 99;
    int price = 0;
    int stage = 0;
    int lockTimer = -1;
    boolean paused = false;
    boolean heroDefending = false;
    int transition = 0;
    boolean achieved = false;
    boolean rewarded = false;
    int pendingList = 0;
    Vector pendingEffects = new Vector();
    int[][] battleGrid = new int[3][4];
    short[][] tilePos = new short[8][2];
    short[] offsets = new short[8];
    // Row 1 holds animation ids: [3] level-up flash, [4] affinity markers, [6] victory fade.
    byte[][] grid = {{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 2, 3, 0, 1}};
    short[] animClip = null;
    boolean fadeActive = false;
    int fadeInFrame = 0;
    boolean fadeOutActive = false;
    int fadeOutFrame = 0;
    boolean showBox = false;
    int menuLevel = 0;
    byte redrawFlags = 0;

    // ── Screens ───────────────────────────────────────────────────────
    Vector views = new Vector();
    byte shopId = 0;
    byte startMenu = 0;
    byte menuKind = 0;
    int homeId = 1;
    int mapId = 1;
    int playerId = 0;
    int viewMode = 0;
    int savedViewMode = 0;
    int viewX = 0;
    int viewY = 0;

    // ── Stage, filled by StageLoader ──────────────────────────────────
    byte battleKind = 1;
    byte phase = 0;
    byte variant = 0;
    String mapName;
    short[] mapTiles;
    String[][] mapLabels;
    int[][] mapExtra;
    byte[] mapHeader;
    byte[] mapRoot = new byte[2];
    int[] masks;
    short[] tileRows;
    short[][] unitTypes = new short[2][0];
    int[][] mapCells;
    short[] mapSizes = new short[12];
    byte[] startPos;
    boolean mapReady;
    boolean mapLoaded;
    Vector units = new Vector();
    Vector effects = new Vector();
    Effect cursorEffect;
    HudPanel hud;
    TileRenderer renderer;
    boolean pending;
    String lastMessage = "";
    int subIndex = 0;
    // Reset when the battle map loads; not the setting core.phaseIndex that drawMenuScreen shows.
    int phaseIndex = 0;
    int anchorX = -1;
    int hpCap = -1;
    boolean battleStarted;
    boolean won;
    boolean hasMoved;
    boolean endedTurn;
    int turnCount;
    int frameTimer;
    boolean loadFailed;
    int[] counters = new int[4];
    byte[][] visitFlags = new byte[8][];
    int[] layers = new int[3];
    boolean saving;
    String saveName = "save";
    boolean soundOn = true;
    short cursorX;
    short cursorY;

    // ── Dialog ────────────────────────────────────────────────────────
    int state = TITLE;
    int[] tickCounts = new int[1];
    int scrollStep = 0;
    boolean cancelled = false;
    long startTime = 0;
    // Kind 2 dialogs draw the title a caller gives them; without one they keep their size.
    boolean useTitle = true;
    int hudStage = 0;

    public GameState(GameCore core) {
        this.core = core;
        messages = core.readLines("/texts.txt");
        texts = messages;
        statusHeight = core.fontHeight + 16;
        tiles = new WorldMap(this);
        battle = new BattleField(this);
        enemyField = new BattleField(this);
        for (int i = 0; i < saveNames.length; i++)
            saveNames[i] = texts[i == 0 ? 224 : 225];
        layoutBattlefield();
    }

    /** Screen x, y of each battle position: enemies 0-2, members 3-5, hero 6, enemy leader 7. */
    void layoutBattlefield() {
        int w = GameCore.screenWidth;
        int top = statusHeight + 30;
        int step = (GameCore.screenHeight - barHeight - top - 30) / 3;
        for (int i = 0; i < 3; i++) {
            tilePos[i][0] = (short) (w * 2 / 7);
            tilePos[i][1] = (short) (top + step * i + step / 2);
            tilePos[3 + i][0] = (short) (w * 5 / 7);
            tilePos[3 + i][1] = tilePos[i][1];
        }
        tilePos[6][0] = (short) (w * 6 / 7);
        tilePos[6][1] = tilePos[4][1];
        tilePos[7][0] = (short) (w / 8);
        tilePos[7][1] = tilePos[1][1];
    }

    // ── Random numbers ────────────────────────────────────────────────

    /** Uniform over min..max inclusive. */
    int rollRange(int min, int max) {
        if (max <= min)
            return min;
        return min + Math.abs(random.nextInt() % (max - min + 1));
    }

    /** True with the given percent chance: 0 never, 100 always. */
    boolean rollChance(int percent) {
        return rollRange(1, 100) <= percent;
    }

    /** Experience a unit of this level needs for the next one. */
    short rankOf(int level) {
        return (short) (10 + level * level * 5);
    }

    // ── Stage hooks called by StageLoader ─────────────────────────────

    /** Places a combatant at a battle position and its screen point. */
    void setSlot(Combatant c, int typeId, int position) {
        c.vitals[22] = (short) position;
        c.vitals[0] = tilePos[position][0];
        c.vitals[1] = tilePos[position][1];
    }

    /** Marks every image the combatant's frames use. */
    void markUnit(Combatant c, short[] markers) {
        Vector v = c.sprite;
        for (int i = 1; i < v.size(); i++)
            markShapes((short[]) v.elementAt(i), markers);
    }

    void markTiles(short[][] tileSet, short[] markers) {
        if (tileSet != null)
            for (int i = 0; i < tileSet.length; i++)
                markShapes(tileSet[i], markers);
    }

    private void markShapes(short[] ids, short[] markers) {
        for (int i = 0; i < ids.length; i++) {
            int[] parts = core.shapes[ids[i]];
            for (int j = 0; j < parts.length; j++)
                markers[core.frameData[(parts[j] >> 20 & 0x7ff) * 2] >> 24 & 0xff] = 1;
        }
    }

    /** Layer 0 is the visit state of the stage, 2 the stage kind. Returns the layer's value. */
    int setLayer(int layer, int value, boolean apply) {
        if (apply)
            layers[layer] = value;
        return layers[layer];
    }

    void refreshViews() {
        if (battleKind != 0)
            views.removeAllElements();
        else
            startBattle();
    }

    /** Everything a loaded save refills; visitFlags keeps its length. */
    void clearAll() {
        views.removeAllElements();
        units.removeAllElements();
        effects.removeAllElements();
        for (int i = 0; i < visitFlags.length; i++)
            visitFlags[i] = null;
        screenMode = -1;
        Dialog.getInstance(this).clear();
    }

    void initEffect(Effect e) {
        e.state = e.tiles == null ? 2 : 1;
    }

    /** Cell to screen pixels, the cell's centre with the view scrolled to the hero. */
    void toScreen(int x, int y, short[] out) {
        out[0] = (short) (x * TileRenderer.CELL + TileRenderer.CELL / 2);
        out[1] = (short) (y * TileRenderer.CELL + TileRenderer.CELL / 2);
    }

    void moveCursor(int x, int y, boolean animate, boolean follow) {
        cursorX = (short) x;
        cursorY = (short) y;
    }

    /** Rebuilds the map unit list from the hero after a load. */
    void refreshField(BattleField f) {
        battle = f;
        units.addElement(f);
    }

    /** The cell to return to after a battle. */
    void readView(int y, int x, short[] out, boolean b) {
        out[0] = (short) x;
        out[1] = (short) y;
    }

    void setHud(int top, int bottom) {
        hudStage = top > 0 ? 1 : 0;
    }

    void initScreen() {
        GameScreen.currentText = "";
    }

    boolean isInputState(int s) {
        return s != TITLE;
    }

    void drawPanel(Graphics g) {
        g.setColor(0xE8D6A8);
        g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    }

    void drawProgressBar(Graphics g, int x1, int y, int x2) {
        g.setColor(0x202020);
        g.fillRect(x1, y - 2, x2 - x1, core.fontHeight + 4);
    }

    /**
     * Applies item itemId to target. From stock the item must be in stock and is used up; paid
     * in gold it is not. Returns false when it would do nothing.
     */
    boolean useItem(byte itemId, Unit target, boolean fromStock) {
        int term = GameCore.readField(core.itemTable, itemId, 2, 0, null, false);
        int amount = GameCore.readField(core.itemTable, itemId, 4, 0, null, false);
        short[] v = target.vitals;
        if (fromStock && battle.stockCount(itemId) <= 0)
            return false;
        if (term >= 10) {
            if (v[4] > 0)
                return false;
            v[4] = (short) Math.max(1, v[6] * amount / 100);
        } else if (term == 1 || term == 3) {
            if (v[4] >= v[6] && term == 1)
                return false;
            v[4] = (short) Math.min(v[6], v[4] + amount);
            if (term == 3)
                v[5] = (short) Math.min(v[7], v[5] + amount);
        } else if (term == 2) {
            if (v[5] >= v[7])
                return false;
            v[5] = (short) Math.min(v[7], v[5] + amount);
        } else if (term == 6) {
            v[4] = v[6];
            v[5] = v[7];
        } else {
            return false;
        }
        if (fromStock)
            battle.changeStock(itemId, 4, -1);
        return true;
    }

    // ── Title, new game and walking ───────────────────────────────────

    void showTitle() {
        state = TITLE;
        views.removeAllElements();
        renderer = null;
        menuCursor = 0;
        core.repaint();
    }

    /** A new hero with two units, gold and stock, standing in the home town. */
    void newGame() {
        battle = new BattleField(this);
        String[] name = {""};
        GameCore.readField(core.nameTable, 1, 0, 0, name, false);
        battle.name = name[0];
        core.playerName = name[0];
        battle.stats[5] = 1;
        battle.initFrom(0, 0);
        core.loader.createUnit(battle.roster, 1, 3, 4, 1, true, 0);
        core.loader.createUnit(battle.roster, 2, 2, 4, 1, true, 1);
        Player.gold = 1000;
        Player.supplyA = 20;
        Player.supplyB = 20;
        battle.changeStock(1, 4, 3);
        battle.changeStock(16, 4, 1);
        clearAll();
        core.party.removeAllElements();
        core.reserve.removeAllElements();
        tiles.loadMap(1, -1, -1, 1);
    }

    void handleKey(int key) {
        if (views.size() > 0) {
            ((GameScreen) views.elementAt(0)).handleInput(key, 1);
            return;
        }
        if (state == TITLE)
            handleTitle(key);
        else if (state == FIELD)
            tiles.walk(key);
    }

    private void handleTitle(int key) {
        if (key == -1 || key == -2 || key == 50 || key == 56) {
            menuCursor = (byte) (1 - menuCursor);
        } else if (key == -5 || key == -6 || key == 53) {
            if (menuCursor == 0)
                newGame();
            else
                tiles.chooseSlot(false);
        }
    }

    /** Opens a screen of the given phase over the map. */
    BattleView openView(int phase) {
        BattleView v = new BattleView(this);
        views.removeAllElements();
        views.addElement(v);
        v.open(phase);
        return v;
    }

    /**
     * Battle entered: the opening state of the round, with its fade and turn order. The battle
     * view mode 2 hides the hero's unlearned skills; the map's mode is restored on leaving. At
     * menu level 2 the battle shop lists its goods by name and price.
     */
    void startBattle() {
        state = BATTLE;
        viewMode = 2;
        menuLevel = 2;
        screenMode = -1;
        stage = 0;
        fadeActive = false;
        fadeOutActive = true;
        fadeOutFrame = 0;
        lockTimer = -1;
        heroDefending = false;
        battle.morale = Math.max(battle.morale, 50);
        tiles.startRound();
    }

    void tick() {
        if (state == BATTLE && battleKind == 0 && views.size() > 0)
            tiles.update(false);
    }

    void paint(Graphics g) {
        int w = GameCore.screenWidth;
        int h = GameCore.screenHeight;
        if (state == TITLE) {
            g.setColor(0x1A2A4A);
            g.fillRect(0, 0, w, h);
            GameCore.drawColoredText(texts[226], w / 2, h / 3, g, 0xFFD040, 0x000000, 1);
            for (int i = 0; i < 2; i++)
                GameCore.drawColoredText(texts[227 + i], w / 2, h / 2 + i * (core.fontHeight + 8), g,
                        i == menuCursor ? 0xFFFFFF : 0x8090A0, 0x000000, 1);
            return;
        }
        if (battleKind == 0) {
            g.setColor(0x4A6A3A + (core.background & 0x0F) * 0x010101);
            g.fillRect(0, 0, w, h);
            drawSide(g, battle.roster, Math.min(partySize, battle.roster.size()));
            drawSide(g, enemyField.roster, enemyField.roster.size());
            if (enemyField.enabled)
                core.drawSprite(g, enemyField.sprite, enemyField.vitals[0] + offsets[6], enemyField.vitals[1] + offsets[7], core.frameCount / 4, -1, null);
            core.drawSprite(g, core.classIcons, battle.vitals[0], battle.vitals[1], battle.stats[23], -1, null);
        } else if (renderer != null) {
            renderer.paint(g);
            if (hud != null)
                hud.paint(g);
        }
        if (views.size() > 0)
            ((BattleView) views.elementAt(0)).drawScreen(g, core.frameCount);
    }

    private void drawSide(Graphics g, Vector side, int count) {
        for (int i = 0; i < count; i++) {
            Unit u = (Unit) side.elementAt(i);
            if (u.vitals[4] > 0 || u.shakeTimer > 0)
                core.drawSprite(g, u.sprite, u.vitals[0] + offsets[6] + u.shakeTimer % 3 - 1, u.vitals[1] + offsets[7] - u.yOffset, core.frameCount / 4, -1, null);
        }
    }
}
