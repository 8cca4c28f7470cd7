import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas. It owns the game thread, queues the keys for pollKey, holds the data tables,
 * sprite data and text metrics, and draws what GameState shows with any open Dialog on top.
 */
public class GameCore extends Canvas implements Runnable {

    // Resource of each fillBucket kind.
    static final String[] BUCKETS = {"/skills.txt", "/buildings.txt", "/units.txt", "/roads.txt", "/fields.txt",
            "/rivers.txt", "/forests.txt", "/mountains.txt", "/prerequisites.txt"};

    public static short screenWidth;
    public static short screenHeight;
    public static int difficulty = 0;
    public static int mode = 0;
    static Font font;

    MIDlet midlet;
    GameState state;
    StageLoader loader;
    Thread thread;
    private final Vector keys = new Vector();

    // ── Text metrics and texts ────────────────────────────────────────
    byte fontHeight;
    int charWidth;
    int iconWidth;
    int lineSpacing;
    String[] textBlocks;
    String[] helpLines = new String[0];
    String currentText = "";
    String saveInfo = "";
    String playerName = "";

    // ── Ticks and paint control ───────────────────────────────────────
    int frameCount = 0;
    int background = 0;
    byte layoutMode = 0;
    boolean autoScroll = false;
    boolean leftAligned = false;
    boolean drawing = true;
    int spriteSet = 0;
    boolean busy = false;
    boolean running = false;
    int loadProgress = -1;
    int loadColor = 0;
    int loadFade = 0;
    int forcedImage = 0;
    boolean needsRefresh = false;
    boolean painted = false;
    int delayFrames = 0;
    int menuDelay = 0;
    int pendingState = -1;
    Object pendingResource = null;
    boolean reloadNeeded = false;

    // ── Dialog, scroll and settings ───────────────────────────────────
    int scrollPos = 0;
    int scrollRange = 0;
    short scrollMax = 0;
    int phaseIndex = 0;
    // [4] experience multiplier, [7] roster cap, [8] storage B cap, [9] fusion growth mode.
    byte[] limits = {0, 0, 0, 0, 1, 0, 0, 6, 6, 0};
    int pane = 1;

    // ── Sprite sets ───────────────────────────────────────────────────
    Vector sprites = new Vector();
    Vector cursor = new Vector();
    Vector unitMarker = new Vector();
    Vector arrowSprite = new Vector();
    Vector gaugeSprite = new Vector();
    Vector classIcons = new Vector();
    Vector previewFrames = new Vector();
    Vector weapons = new Vector();
    Vector potions = new Vector();
    Vector armors = new Vector();
    Vector accessories = new Vector();
    Vector items = new Vector();
    Vector skillItems = new Vector();
    Vector classItems = new Vector();
    Vector weaponItems = new Vector();
    Vector spellItems = new Vector();
    Vector tableA = new Vector();
    Vector tableB = new Vector();
    Vector childList = new Vector();

    // ── Data tables: Vectors of String[] rows ─────────────────────────
    Vector skillTable = new Vector();
    Vector buildings = new Vector();
    Vector unitTable = new Vector();
    Vector roads = new Vector();
    Vector fields = new Vector();
    Vector rivers = new Vector();
    Vector forests = new Vector();
    Vector mountains = new Vector();
    Vector prerequisites = new Vector();
    Vector itemTable = new Vector();
    Vector equipTable = new Vector();
    Vector recipes = new Vector();
    Vector shopTable = new Vector();
    Vector nameTable = new Vector();
    Vector commandTable = new Vector();

    // ── Graphics data ─────────────────────────────────────────────────
    Image[] images;
    int[] frameData;
    int[][] shapes;
    short[][][] spriteSets;
    short[][][] creatureSets;
    short[][][] animations;
    short[][][] tileNeighbors;
    int[] tileFlags;
    int maxTile = 9;
    int cellSize = 4;
    byte[][] stageData = new byte[6][];

    // ── Saved progress ────────────────────────────────────────────────
    byte[] flags = new byte[32];
    boolean hasCheckpoint = false;
    Vector party = new Vector();
    Vector reserve = new Vector();
    int maxParty = 10;
    byte[][] unitFlags = new byte[100][2];
    Vector extraRecords = new Vector();
    byte cursorCol = 0;
    byte cursorRow = 0;
    byte[] shopLevels = {0, 1, 1, 0};

    // ── Fusion scratch ────────────────────────────────────────────────
    byte[][] matchedA;
    byte[][] matchedB;
    Vector textRows = new Vector();

    public GameCore(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = (byte) font.getHeight();
        charWidth = font.charWidth('\u4e2d');
        iconWidth = charWidth + 6;
        lineSpacing = fontHeight;
        for (int i = 0; i < unitFlags.length; i++)
            unitFlags[i][0] = (byte) i;
        loadGraphics();
        loadTable("/items.txt", itemTable);
        loadTable("/equipment.txt", equipTable);
        loadTable("/recipes.txt", recipes);
        loadTable("/travel.txt", shopTable);
        loadTable("/names.txt", nameTable);
        loadTable("/commands.txt", commandTable);
        textBlocks = readLines("/blocks.txt");
        int maps = 0;
        while (getClass().getResourceAsStream("/resmap" + maps + ".bin") != null)
            maps++;
        stageData[5] = new byte[maps];
        state = new GameState(this);
        loader = new StageLoader(this, state);
        loader.fillEmptyLists();
        fillList(0, cursor, false);
        fillList(1, unitMarker, false);
        fillList(16, classIcons, false);
        fillList(17, gaugeSprite, false);
        fillList(18, arrowSprite, false);
        state.showTitle();
    }

    public void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * The game loop: one key a frame goes to GameState, then the world ticks and a frame is
     * painted. Dialogs run their own loops on this thread through pollKey and delay. The loop
     * holds the canvas's lock, which paint needs, so a paint runs only while the game waits in
     * flush or delay, never while it changes what paint reads.
     */
    public synchronized void run() {
        while (thread != null) {
            int key = pollKey();
            if (key != 0)
                state.handleKey(key);
            state.tick();
            frameCount++;
            flush();
            delay(50);
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (keys) {
            keys.addElement(new Integer(keyCode));
        }
    }

    protected void keyRepeated(int keyCode) {
        if (keyCode < 0 && keyCode > -5)
            keyPressed(keyCode);
    }

    /** The oldest queued key, or 0 when none is waiting. */
    int pollKey() {
        synchronized (keys) {
            if (keys.size() == 0)
                return 0;
            int key = ((Integer) keys.elementAt(0)).intValue();
            keys.removeElementAt(0);
            return key;
        }
    }

    void resetPaint() {
        repaint();
    }

    /** Paints a frame now: waits until paint has run, or 50 ms where the canvas is not shown. */
    synchronized void flush() {
        painted = false;
        repaint();
        pause(50, true);
    }

    /** Waits ms, letting the paints asked for meanwhile run. */
    void delay(int ms) {
        pause(ms, false);
    }

    /** Waits ms, or until a paint has run when untilPainted: the only time a paint can run. */
    private synchronized void pause(int ms, boolean untilPainted) {
        long end = System.currentTimeMillis() + ms;
        for (long left = ms; left > 0 && !(untilPainted && painted); left = end - System.currentTimeMillis()) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    void fadeStep(int level) {
        loadFade = level;
    }

    void refresh() {
        repaint();
    }

    /** Empties what a loaded save refills, before loadGame reads it. */
    void initMap() {
        extraRecords.removeAllElements();
        childList.removeAllElements();
        cursorCol = 0;
        cursorRow = 0;
    }

    /** Back to the title; the progress a save holds goes, so a new game starts clean. */
    void restart() {
        initMap();
        for (int i = 0; i < flags.length; i++)
            flags[i] = 0;
        hasCheckpoint = false;
        saveInfo = "";
        for (int i = 0; i < unitFlags.length; i++)
            unitFlags[i][1] = 0;
        state.showTitle();
    }

    void clearView() {
        GameScreen.currentText = "";
        Dialog.getInstance(state).clear();
        repaint();
    }

    void applySettings(boolean apply) {
        if (apply)
            difficulty = phaseIndex;
    }

    /** Left and right step the setting shown by StageLoader.drawMenuScreen through 0..2. */
    void adjustSetting(int key) {
        if (key == -3 || key == 52)
            phaseIndex = phaseIndex == 0 ? 2 : phaseIndex - 1;
        else if (key == -4 || key == 54)
            phaseIndex = (phaseIndex + 1) % 3;
    }

    void setFlag(int idx, int val) {
        flags[idx] = (byte) val;
    }

    void applyCursor(int col, int row) {
        cursorCol = (byte) col;
        cursorRow = (byte) row;
    }

    /** Roster index of the first unit of the given type, or -1. */
    int rosterIndexOf(byte kind) {
        Vector roster = state.battle.roster;
        for (int i = 0; i < roster.size(); i++)
            if (((Unit) roster.elementAt(i)).stats[20] == kind)
                return i;
        return -1;
    }

    protected synchronized void paint(Graphics g) {
        painted = true;
        notifyAll();
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        if (loadProgress >= 0) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            setFade(g, 0xFFFFFF, loadFade);
            g.drawString(state.texts[96] + " " + Math.min(loadProgress, 100) + "%", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        if (!drawing)
            return;
        state.paint(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (Dialog.textLines != null)
            Dialog.getInstance(state).paint(g);
    }

    // ── Text ──────────────────────────────────────────────────────────

    public static String[] split(String s, char sep) {
        Vector parts = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); i++)
            if (i == s.length() || s.charAt(i) == sep) {
                parts.addElement(s.substring(start, i));
                start = i + 1;
            }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /** Width of a line without its colour markup (a '&' with its digit, and '*'). */
    int textWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') {
                i++;
                continue;
            }
            if (c != '*')
                w += font.charWidth(c);
        }
        return w;
    }

    /**
     * Breaks text at newlines and wherever the next character would pass width. Markup is kept
     * and takes no width. Always returns at least one line.
     */
    String[] wrapText(String s, int width, boolean words, int first, boolean keepMarkup) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                w = 0;
                continue;
            }
            if (c == '&' && i + 1 < s.length()) {
                line.append(c).append(s.charAt(++i));
                continue;
            }
            int cw = c == '*' ? 0 : font.charWidth(c);
            if (w + cw > width && w > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                w = 0;
            }
            line.append(c);
            w += cw;
        }
        if (line.length() > 0 || lines.size() == 0)
            lines.addElement(line.toString());
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /** Line n of a block of '\n'-separated lines, or "". */
    String getLine(String block, int n) {
        String[] lines = split(block, '\n');
        return n >= 0 && n < lines.length ? lines[n] : "";
    }

    /** Field i of a comma-separated map label. */
    String fieldAt(String label, int i) {
        return split(label, ',')[i].trim();
    }

    /** Puts args in place of the template's "%s" marks, in order. */
    String formatText(String template, String[] args) {
        StringBuffer out = new StringBuffer();
        int a = 0;
        for (int i = 0; i < template.length(); i++) {
            if (template.charAt(i) == '%' && i + 1 < template.length() && template.charAt(i + 1) == 's' && a < args.length) {
                out.append(args[a++]);
                i++;
            } else {
                out.append(template.charAt(i));
            }
        }
        return out.toString();
    }

    /**
     * A cell of a table row. With out given, the cell's text goes to out[0]. The cell read as a
     * number is returned, 0 when it is empty, missing or not a number.
     */
    public static int readField(Vector table, int row, int col, int sub, String[] out, boolean flag) {
        String cell = "";
        if (row >= 0 && row < table.size()) {
            String[] cells = (String[]) table.elementAt(row);
            if (col >= 0 && col < cells.length)
                cell = cells[col];
        }
        if (out != null)
            out[0] = cell;
        try {
            return Integer.parseInt(cell.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Moves an index by an up or down key. Mode bit 4 wraps around count entries; otherwise the
     * index stays within 0..count.
     */
    public static int stepIndex(int cur, int count, int key, int mode) {
        int step = 0;
        if (key == -1 || key == 50)
            step = -1;
        else if (key == -2 || key == 56)
            step = 1;
        if (step == 0)
            return cur;
        cur += step;
        if ((mode & 4) != 0) {
            if (cur < 0)
                cur = count - 1;
            if (cur >= count)
                cur = 0;
        } else {
            if (cur < 0)
                cur = 0;
            if (cur > count)
                cur = count;
        }
        return cur;
    }

    /** Text with a shadow of color2 one pixel down and right; anchor 1 centres on x. */
    public static void drawColoredText(String s, int x, int y, Graphics g, int color, int color2, int anchor) {
        StringBuffer plain = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&')
                i++;
            else if (c != '*')
                plain.append(c);
        }
        int a = Graphics.TOP | (anchor == 1 ? Graphics.HCENTER : Graphics.LEFT);
        g.setFont(font);
        g.setColor(color2);
        g.drawString(plain.toString(), x + 1, y + 1, a);
        g.setColor(color);
        g.drawString(plain.toString(), x, y, a);
    }

    /**
     * Sets color faded by level: level 0 is color itself, a positive level moves it towards white
     * (255 is white) and a negative one towards black (-255 is black). So a line fades in on
     * white as level runs 250 to 0 (kind 4), and black-white-black as it runs 0, 255, then 0 to
     * -255 (kind 5).
     */
    void setFade(Graphics g, int color, int level) {
        int t = Math.max(-255, Math.min(255, level));
        int[] c = {(color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF};
        for (int i = 0; i < 3; i++)
            c[i] = t >= 0 ? c[i] + (255 - c[i]) * t / 255 : c[i] * (255 + t) / 255;
        g.setColor(c[0], c[1], c[2]);
    }

    // ── Drawing ───────────────────────────────────────────────────────

    /**
     * With frame -1, draws entry a of the set's first sequence; otherwise frame `frame` of
     * sequence a. Sequences are the short[] elements from index 1 on.
     */
    void drawSprite(Graphics g, Vector v, int x, int y, int a, int frame, short[] clip) {
        int seq = frame < 0 ? 0 : a;
        int idx = frame < 0 ? a : frame;
        if (v.size() < seq + 2)
            return;
        short[] ids = (short[]) v.elementAt(seq + 1);
        if (ids.length == 0)
            return;
        drawShape(g, ids[Math.abs(idx) % ids.length], x, y, -1, clip);
    }

    void drawAnimation(Graphics g, short[] frames, int x, int y, int frame, int part, short[] clip) {
        if (frames == null || frames.length == 0)
            return;
        drawShape(g, frames[Math.abs(frame) % frames.length], x, y, part, clip);
    }

    /** Draws every part of a shape, or only part `part` when it is 0 or more. */
    void drawShape(Graphics g, int shape, int x, int y, int part, short[] clip) {
        if (shape < 0 || shape >= shapes.length)
            return;
        int[] parts = shapes[shape];
        for (int i = 0; i < parts.length; i++)
            if ((part < 0 || i == part) && parts[i] >= 0)
                loader.drawFramePiece(g, parts[i] >> 20 & 0x7ff, x + (parts[i] >> 10 & 0x3ff) - 512,
                        y + (parts[i] & 0x3ff) - 512, clip, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * A framed panel in the given border style; clip holds corners x1, y1, x2, y2. The corners go
     * on unchanged, and loader.drawFrame clips the fill and the edge pieces to them.
     */
    void drawFrame(Graphics g, int zero, int style, int x, int y, int w, int h, short[] clip) {
        loader.drawFrame(g, x, y, w, h, 0xF6E7C1, 8, 8, 0, 0, style, clip);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** One pass of corner pieces: (1, 1) lays a shadow one pixel out, (0, 0) the pieces. */
    void drawCorners(Graphics g, int dx, int dy, int x, int y, int w, int h) {
        if (dx != 0 || dy != 0) {
            g.setColor(0x5A3A1A);
            g.drawRect(x + dx, y + dy, w - 1, h - 1);
            return;
        }
        drawSprite(g, sprites, x, y, 0, 0, null);
        drawSprite(g, sprites, x + w, y, 0, 1, null);
        drawSprite(g, sprites, x + w, y + h, 0, 2, null);
        drawSprite(g, sprites, x, y + h, 0, 3, null);
    }

    // ── Data ──────────────────────────────────────────────────────────

    /** Reads a UTF-8 resource as lines; a backslash-n inside a line stands for a newline. */
    String[] readLines(String name) {
        Vector lines = new Vector();
        InputStream in = getClass().getResourceAsStream(name);
        if (in != null) {
            try {
                byte[] data = new byte[in.available()];
                int n = 0;
                for (int r; n < data.length && (r = in.read(data, n, data.length - n)) > 0; )
                    n += r;
                in.close();
                String[] raw = split(new String(data, 0, n, "UTF-8"), '\n');
                int count = raw.length;
                if (count > 0 && raw[count - 1].length() == 0)
                    count--;
                for (int i = 0; i < count; i++) {
                    String line = raw[i];
                    if (line.endsWith("\r"))
                        line = line.substring(0, line.length() - 1);
                    StringBuffer b = new StringBuffer();
                    for (int k = 0; k < line.length(); k++) {
                        if (line.charAt(k) == '\\' && k + 1 < line.length() && line.charAt(k + 1) == 'n') {
                            b.append('\n');
                            k++;
                        } else {
                            b.append(line.charAt(k));
                        }
                    }
                    lines.addElement(b.toString());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /** Fills table with the tab-separated rows of a resource, replacing what it held. */
    void loadTable(String name, Vector table) {
        table.removeAllElements();
        String[] lines = readLines(name);
        for (int i = 0; i < lines.length; i++)
            table.addElement(split(lines[i], '\t'));
    }

    void fillBucket(int kind, Vector table) {
        loadTable(BUCKETS[kind], table);
    }

    /** Space-separated ints of one line. */
    static int[] ints(String line) {
        Vector v = new Vector();
        String[] parts = split(line.trim(), ' ');
        for (int i = 0; i < parts.length; i++)
            if (parts[i].length() > 0)
                v.addElement(parts[i]);
        int[] out = new int[v.size()];
        for (int i = 0; i < out.length; i++)
            out[i] = Integer.parseInt((String) v.elementAt(i));
        return out;
    }

    /** Lines of sequences separated by '|', each a list of shape ids. */
    short[][][] readSets(String name) {
        String[] lines = readLines(name);
        short[][][] sets = new short[lines.length][][];
        for (int i = 0; i < lines.length; i++) {
            String[] seqs = split(lines[i], '|');
            sets[i] = new short[seqs.length][];
            for (int j = 0; j < seqs.length; j++) {
                int[] ids = ints(seqs[j]);
                sets[i][j] = new short[ids.length];
                for (int k = 0; k < ids.length; k++)
                    sets[i][j][k] = (short) ids[k];
            }
        }
        return sets;
    }

    /** Frames, shapes, sprite sets, animations, tile types and their placeholder images. */
    void loadGraphics() {
        String[] lines = readLines("/frames.txt");
        frameData = new int[lines.length * 2];
        int imageCount = 0;
        for (int i = 0; i < lines.length; i++) {
            int[] f = ints(lines[i]);
            frameData[i * 2] = f[0] << 24 | (f[1] + 2048) << 12 | (f[2] + 2048);
            frameData[i * 2 + 1] = f[5] << 24 | f[3] << 12 | f[4];
            imageCount = Math.max(imageCount, f[0] + 1);
        }
        images = new Image[imageCount];
        for (int i = 0; i < imageCount; i++) {
            try {
                images[i] = Image.createImage("/img" + i + ".png");
            } catch (IOException e) {
                images[i] = null;
            }
        }
        lines = readLines("/shapes.txt");
        shapes = new int[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            String[] parts = split(lines[i].trim(), ' ');
            Vector v = new Vector();
            for (int j = 0; j < parts.length; j++) {
                if (parts[j].length() == 0)
                    continue;
                String[] p = split(parts[j], ',');
                v.addElement(new Integer(Integer.parseInt(p[0]) << 20 | (Integer.parseInt(p[1]) + 512) << 10 | (Integer.parseInt(p[2]) + 512)));
            }
            shapes[i] = new int[v.size()];
            for (int j = 0; j < shapes[i].length; j++)
                shapes[i][j] = ((Integer) v.elementAt(j)).intValue();
        }
        spriteSets = readSets("/sets.txt");
        creatureSets = readSets("/creatures.txt");
        animations = readSets("/animations.txt");
        lines = readLines("/tiles.txt");
        tileFlags = new int[lines.length];
        tileNeighbors = new short[lines.length][][];
        for (int i = 0; i < lines.length; i++) {
            int[] t = ints(lines[i]);
            tileFlags[i] = t[0];
            if (t.length > 1 && t[1] >= 0)
                tileNeighbors[i] = new short[][]{{(short) t[1]}};
        }
    }

    /** Replaces v with sprite set `kind`: its kind, then one short[] of shape ids a sequence. */
    void fillList(int kind, Vector v, boolean flag) {
        fill(spriteSets, kind, v);
    }

    /** Replaces v with the frames of creature sprite `kind`. */
    void loadFrames(int kind, Vector v, boolean flag) {
        fill(creatureSets, kind, v);
    }

    private void fill(short[][][] sets, int kind, Vector v) {
        v.removeAllElements();
        v.addElement(new Integer(kind));
        if (kind >= 0 && kind < sets.length)
            for (int i = 0; i < sets[kind].length; i++)
                v.addElement(sets[kind][i]);
    }

    /** Releases a set's frames; mode 0 and 2 both leave it empty for a later fill. */
    void releaseFrames(Vector v, int mode) {
        v.removeAllElements();
    }

    /** Reloads any image a map tile still needs; mode 0 clears the level and keeps them all. */
    void setTable(short[] mapTiles, int mode) {
        if (mode == 0 || mapTiles == null)
            return;
        for (int i = 0; i < mapTiles.length; i++)
            if (mapTiles[i] >= 0 && mapTiles[i] < images.length && images[mapTiles[i]] == null) {
                try {
                    images[mapTiles[i]] = Image.createImage("/img" + mapTiles[i] + ".png");
                } catch (IOException e) {
                }
            }
    }

    /**
     * Kind 0 gives String[], 1 int[] and 2 short[]. With len 0 a short length comes first;
     * otherwise len elements follow directly.
     */
    public static Object readArray(DataInputStream dis, int len, int kind) throws IOException {
        int n = len > 0 ? len : dis.readShort();
        if (kind == 0) {
            String[] a = new String[n];
            for (int i = 0; i < n; i++)
                a[i] = dis.readUTF();
            return a;
        } else if (kind == 1) {
            int[] a = new int[n];
            for (int i = 0; i < n; i++)
                a[i] = dis.readInt();
            return a;
        }
        short[] a = new short[n];
        for (int i = 0; i < n; i++)
            a[i] = dis.readShort();
        return a;
    }

    /** Writes what readArray(dis, 0, kind) reads back. */
    public static void writeArray(DataOutputStream dos, Object arr, int kind) throws IOException {
        if (kind == 0) {
            String[] a = (String[]) arr;
            dos.writeShort(a.length);
            for (int i = 0; i < a.length; i++)
                dos.writeUTF(a[i]);
        } else if (kind == 1) {
            int[] a = (int[]) arr;
            dos.writeShort(a.length);
            for (int i = 0; i < a.length; i++)
                dos.writeInt(a[i]);
        } else {
            short[] a = (short[]) arr;
            dos.writeShort(a.length);
            for (int i = 0; i < a.length; i++)
                dos.writeShort(a[i]);
        }
    }
}
