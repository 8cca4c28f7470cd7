import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One side of a battle and its leader: the hero with the roster, the stock and the equipment
 * it owns (state.battle), or the enemy side with an optional leader (state.enemyField).
 */
public class BattleField extends Combatant {

    // The side's units; the first partySize of the hero's are active.
    Vector roster = new Vector();
    Vector units = roster;
    // Owned equipment, one row {id, type} a piece.
    Vector itemList = new Vector();
    // Stock of items by item id: {id, type, count, capture power (column 3)}.
    byte[][] stockRows;
    int threshold = 99;
    int morale = 100;
    int pickMode = 0;
    int selectedSlot = 0;
    int capturePower = 0;
    short actionId = 0;
    // An enemy leader stands at position 7.
    boolean enabled = false;
    Vector levelObjects = new Vector();
    int moveCount = 0;
    int turnCounter = 0;
    int fieldTick = 0;
    byte fieldCol = 0;
    byte fieldRow = 0;
    Vector fieldNotes = new Vector();
    byte[][] routes = new byte[0][4];

    public BattleField(GameState game) {
        super(game);
        skills = new byte[32][22];
        records = skills;
        int n = Math.max(20, game.core.itemTable.size());
        stockRows = new byte[n][4];
        for (int i = 0; i < n; i++) {
            stockRows[i][0] = (byte) i;
            stockRows[i][1] = (byte) GameCore.readField(game.core.itemTable, i, 1, 0, null, false);
            stockRows[i][3] = (byte) GameCore.readField(game.core.itemTable, i, 3, 0, null, false);
        }
    }

    int stockCount(int id) {
        return id >= 0 && id < stockRows.length ? stockRows[id][2] : 0;
    }

    /**
     * Items (kind 4 or 5) change their stock count. Any other kind is equipment: delta pieces
     * are added, or removed when negative.
     */
    void changeStock(int id, int kind, int delta) {
        if (kind == 4 || kind == 5) {
            stockRows[id][2] = (byte) Math.max(0, stockRows[id][2] + delta);
            return;
        }
        byte type = (byte) GameCore.readField(game.core.equipTable, id, 1, 0, null, false);
        for (; delta > 0; delta--)
            itemList.addElement(new byte[]{(byte) id, type});
        for (int i = itemList.size() - 1; i >= 0 && delta < 0; i--)
            if (((byte[]) itemList.elementAt(i))[0] == id) {
                itemList.removeElementAt(i);
                delta++;
            }
    }

    /** MP cost of a skill: its base grows by a half for each level past the first. */
    int mpCost(int level, int base) {
        return base + base * Math.max(0, level - 1) / 2;
    }

    /** Supplies a skill upgrade costs: the base times the level reached. */
    int upgradeCost(int level, int base) {
        return base * (level + 1);
    }

    /** Effect value shown for a skill at a level. */
    int skillEffect(int level, int value, int extra) {
        return value * (level + 4) / 5 + extra;
    }

    /**
     * Element matchups over the five elements (0 fire, 1 water, 2 wind, 3 earth, 4 thunder) in
     * a ring where each beats the one before it: water beats fire, fire beats thunder. 1 when
     * the attacker's element beats the target's, 2 when it is beaten, 0 otherwise.
     */
    int affinity(int attacker, int target) {
        if ((target + 1) % 5 == attacker % 5)
            return 1;
        if ((attacker + 1) % 5 == target % 5)
            return 2;
        return 0;
    }

    /** Stands on a map cell with the given tile. */
    void placeTile(int col, int row, short[][] tiles, int flags, int terrain, int typeId) {
        setup(col, row, tiles, flags, terrain, typeId);
        stats[0] = (byte) col;
        stats[1] = (byte) row;
    }

    /** The view range around the hero and its facing. */
    void setBounds(int rangeX, int rangeY, int facing) {
        fieldCol = (byte) rangeX;
        fieldRow = (byte) rangeY;
    }

    /** Makes this side's leader a unit of the given type and level. */
    void makeLeader(int typeId, int level) {
        Vector v = new Vector();
        game.core.loader.createUnit(v, typeId, level, 6, 1, true, 7);
        Unit u = (Unit) v.elementAt(0);
        System.arraycopy(u.stats, 0, stats, 0, stats.length);
        System.arraycopy(u.vitals, 0, vitals, 0, vitals.length);
        name = u.name;
        skills = u.skills;
        records = skills;
        targets = u.targets;
        sprite = u.sprite;
        frames = sprite;
        layout = sprite;
    }

    /** Back on the map at the cell the battle began on. */
    void placeUnit(int x, int y, int facing) {
        game.units.removeElement(this);
        game.units.addElement(this);
    }

    void saveTo(DataOutputStream dos) throws IOException {
        super.saveTo(dos);
        dos.writeByte(morale);
        dos.writeByte(threshold);
        for (int i = 0; i < stockRows.length; i++)
            dos.writeByte(stockRows[i][2]);
        dos.writeShort(itemList.size());
        for (int i = 0; i < itemList.size(); i++)
            dos.writeByte(((byte[]) itemList.elementAt(i))[0]);
    }

    void loadFrom(DataInputStream dis) throws IOException {
        super.loadFrom(dis);
        morale = dis.readByte();
        threshold = dis.readByte();
        for (int i = 0; i < stockRows.length; i++)
            stockRows[i][2] = dis.readByte();
        itemList.removeAllElements();
        for (int n = dis.readShort(); n > 0; n--)
            changeStock(dis.readByte(), 0, 1);
    }
}
