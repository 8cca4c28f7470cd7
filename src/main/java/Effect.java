import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Something standing on a map cell: a facility, an encounter spot or a plain object, and the
 * root of the combatants. It knows its cell, its tile type and its drop table.
 */
public class Effect {

    GameState game;
    // 1 a normal cell object, 2 one with no tile data or of category 50.
    int state = 1;
    int col;
    int row;
    short[][] tiles;
    int flag;
    int terrain;
    int tileId = -1;
    boolean highlighted;
    // Battle drops: [i][0] table kind (2 equipment, 4 item), [i][1] row id, [i][2] chance in %.
    byte[][] targets = new byte[0][3];

    public Effect(GameState game) {
        this.game = game;
    }

    void setKind(int kind) {
        state = kind;
    }

    void setup(int col, int row, short[][] tiles, int flags, int terrain, int typeId) {
        this.col = col;
        this.row = row;
        this.tiles = tiles;
        this.flag = flags;
        this.terrain = terrain;
        tileId = tiles == null ? -1 : typeId;
    }

    /** Category of the tile type, bits 4-9 of its flags. */
    int category() {
        return flag >> 4 & 0x3f;
    }

    void saveTo(DataOutputStream dos) throws IOException {
        dos.writeByte(state);
        dos.writeByte(col);
        dos.writeByte(row);
        dos.writeInt(flag);
        dos.writeByte(terrain);
        dos.writeShort(tileId);
        dos.writeBoolean(highlighted);
    }

    void loadFrom(DataInputStream dis) throws IOException {
        state = dis.readByte();
        col = dis.readByte();
        row = dis.readByte();
        flag = dis.readInt();
        terrain = dis.readByte();
        tileId = dis.readShort();
        highlighted = dis.readBoolean();
    }
}
