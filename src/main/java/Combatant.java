import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * What a unit and the hero share: stats, vitals, experience, skills, frames and the action
 * chosen for the current turn.
 */
public class Combatant extends Effect {

    // [5] level, [14..17] equipment, [20] type, [23] element, [26] exp yield, [38] frame set,
    // [39] level when stored, [42] skill count, [56] capture type, [60..64] spent points.
    byte[] stats = new byte[66];
    // [0,1] screen point, [4/6] HP, [5/7] MP, [8..11] stats, [13..18] base values,
    // [21] unspent points, [22] battle position. The screens read it under three names.
    short[] vitals = new short[24];
    short[] attrs = vitals;
    short[] shorts = vitals;
    // [0] gathered, [1] needed for the next level.
    int[] experience = new int[2];
    int[] exp = experience;
    int[] counts = experience;
    // 22-byte skill rows: [0] id (0 free), [1] level; see StageLoader.fillRecord.
    byte[][] skills = new byte[8][22];
    byte[][] records = skills;
    Vector sprite = new Vector();
    Vector frames = sprite;
    Vector layout = sprite;
    String name = "";
    int flashTimer = 0;
    int shakeTimer = 0;
    int yOffset = 0;
    boolean defending = false;
    int slot = 0;
    // The action stored for this turn: its slot, target position and data row.
    int actionSlot = 0;
    int actionTarget = -1;
    byte[] action;
    int animation = 0;

    // Starting levels of the hero's skills 24 to 29.
    static final byte[] HERO_LEVELS = {1, 0, 1, 0, 0, 1};

    public Combatant(GameState game) {
        super(game);
    }

    /** Sets the frame sequence shown: 1 idle, 8 using an item, others as the battle sets. */
    void setTurn(int a, int b, int sequence) {
        animation = sequence;
    }

    /** Records the action for this turn. */
    void store(int slot, int target, byte[] data) {
        actionSlot = slot;
        actionTarget = target;
        action = data;
    }

    /**
     * The action row of the chosen slot: a skill row for slot 0 and up, otherwise a plain
     * attack whose effect value is the attack stat.
     */
    byte[] actionRow(Combatant self) {
        if (self.slot >= 0 && self.slot < self.skills.length)
            return self.skills[self.slot];
        byte[] row = new byte[22];
        row[1] = 1;
        row[3] = (byte) Math.min(127, self.vitals[8]);
        row[18] = self.stats[23];
        return row;
    }

    /** Knocked out. */
    boolean isKnockedOut() {
        return vitals[4] <= 0;
    }

    /**
     * Raises the level once when enough experience is gathered; units (kind 1) get three stat
     * points, the hero (kind 0) recovers fully.
     */
    void levelUp(int kind) {
        if (experience[0] < experience[1] || stats[5] >= 99)
            return;
        experience[0] -= experience[1];
        stats[5]++;
        experience[1] = game.rankOf(stats[5]);
        if (kind == 1)
            vitals[21] += 3;
        refreshStats(kind, 1 - kind);
        vitals[4] = vitals[6];
        vitals[5] = vitals[7];
    }

    /**
     * Recomputes max HP, MP and the four stats from the base values, the level, spent points
     * and the equipment's bonuses. HP and MP stay within their new maximum.
     */
    void refreshStats(int unit, int hero) {
        int level = stats[5];
        int[] bonus = new int[6];
        for (int s = 14; s < 18; s++) {
            if (stats[s] == 0)
                continue;
            // An accessory's second column is its effect id, not an MP bonus.
            boolean accessory = GameCore.readField(game.core.equipTable, stats[s], 1, 0, null, false) == 11;
            for (int b = 0; b < 6; b++)
                if (!(b == 1 && accessory))
                    bonus[b] += GameCore.readField(game.core.equipTable, stats[s], 3 + b, 0, null, false);
        }
        vitals[6] = (short) (vitals[13] * (level + 4) / 5 + stats[60] * 5 + bonus[0]);
        vitals[7] = (short) (vitals[14] * (level + 4) / 5 + bonus[1]);
        for (int i = 0; i < 4; i++)
            vitals[8 + i] = (short) (vitals[15 + i] * (level + 9) / 10 + stats[61 + i] + bonus[2 + i]);
        if (vitals[4] > vitals[6])
            vitals[4] = vitals[6];
        if (vitals[5] > vitals[7])
            vitals[5] = vitals[7];
    }

    /**
     * Takes the base values of a unit type (kind 1) or of the hero (kind 0): for units the
     * money factor and drop table from type columns 11 and 10, for the hero its skills; then
     * full vitals.
     */
    void initFrom(int kind, int typeId) {
        if (kind == 1) {
            stats[25] = (byte) GameCore.readField(game.core.unitTable, typeId, 11, 0, null, false);
            String[] drops = {""};
            GameCore.readField(game.core.unitTable, typeId, 10, 0, drops, false);
            if (!drops[0].equals("") && !drops[0].equals("0")) {
                String[] rows = GameCore.split(drops[0], '/');
                targets = new byte[rows.length][3];
                for (int i = 0; i < rows.length; i++) {
                    String[] f = GameCore.split(rows[i], '%');
                    for (int j = 0; j < 3; j++)
                        targets[i][j] = (byte) Integer.parseInt(f[j]);
                }
            }
        } else {
            // The hero's base values are type row 0, as a unit's are its type's columns 2 to 7.
            for (int i = 0; i < 6; i++)
                vitals[13 + i] = (short) GameCore.readField(game.core.unitTable, typeId, 2 + i, 0, null, false);
            // The hero's own skills 24 to 29 at their starting levels; level 0 is not learned yet.
            for (int id = 24; id < 30; id++)
                game.core.loader.fillRecord(skills, (byte) id, HERO_LEVELS[id - 24], (byte) 0, 0);
        }
        experience[1] = game.rankOf(stats[5]);
        refreshStats(kind, 1 - kind);
        vitals[4] = vitals[6];
        vitals[5] = vitals[7];
    }

    /** A gauge of width w filled by cur out of max, drawn in color on a dark ground. */
    void drawHealthBar(Graphics g, int x, int y, int w, int cur, int max, int color) {
        g.setColor(0x202020);
        g.fillRect(x, y, w, 4);
        if (max > 0 && cur > 0) {
            g.setColor(color);
            g.fillRect(x, y, Math.min(w, w * cur / max), 4);
        }
    }

    void saveTo(DataOutputStream dos) throws IOException {
        dos.writeUTF(name);
        dos.write(stats);
        for (int i = 0; i < vitals.length; i++)
            dos.writeShort(vitals[i]);
        dos.writeInt(experience[0]);
        dos.writeInt(experience[1]);
        dos.writeByte(skills.length);
        for (int i = 0; i < skills.length; i++)
            dos.write(skills[i]);
    }

    void loadFrom(DataInputStream dis) throws IOException {
        name = dis.readUTF();
        dis.readFully(stats);
        for (int i = 0; i < vitals.length; i++)
            vitals[i] = dis.readShort();
        experience[0] = dis.readInt();
        experience[1] = dis.readInt();
        int n = dis.readByte();
        skills = new byte[n][22];
        records = skills;
        for (int i = 0; i < n; i++)
            dis.readFully(skills[i]);
    }
}
