import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The world the hero moves in: loading a field map, walking on it into facilities and
 * encounters, the turns of a battle, the stock's capacity and the save slots.
 */
public class WorldMap {

    // Set by GameScreen.startRound when the map is reloaded after a battle.
    static boolean refresh = false;
    static final int FACILITY = 20;
    static final int ENCOUNTER = 21;
    static final int PASSIVE = 50;
    static final int STOCK_MAX = 99;

    GameState game;
    // The turn entry acting now, and whether its player is choosing a command.
    int[] current;
    boolean choosing;

    public WorldMap(GameState game) {
        this.game = game;
    }

    // ── Field maps ────────────────────────────────────────────────────

    /**
     * Enters field map `map` with the hero at (x, y) facing dir; a negative x takes the map's
     * own start cell (extras 2 and 3).
     */
    void loadMap(int map, int x, int y, int dir) {
        GameState g = game;
        g.views.removeAllElements();
        // The return from a battle, won, lost or escaped, ends the skills' stat boosts and every
        // defence.
        if (refresh) {
            refresh = false;
            g.heroDefending = false;
            for (int i = 0; i < g.battle.roster.size(); i++) {
                Unit u = (Unit) g.battle.roster.elementAt(i);
                u.refreshStats(1, 0);
                u.defending = false;
            }
        }
        if (!g.core.loader.enterStage(map, x, y, 2, false))
            return;
        if (x < 0)
            g.battle.placeTile(g.mapExtra[0][2], g.mapExtra[0][3], g.battle.tiles, g.battle.flag, 0, g.unitTypes[1][0]);
        g.battle.stats[9] = (byte) dir;
        g.homeId = g.mapExtra[0][0];
        g.mapId = map;
        g.state = GameState.FIELD;
    }

    Effect effectAt(int col, int row) {
        for (int i = 0; i < game.effects.size(); i++) {
            Effect e = (Effect) game.effects.elementAt(i);
            if (e.col == col && e.row == row)
                return e;
        }
        return null;
    }

    /** The map label whose cell is (col, row): "col,row,startMenu,shopId,menuKind". */
    String labelAt(int col, int row) {
        String[] labels = game.mapLabels[0];
        for (int i = 0; i < labels.length; i++)
            if (Integer.parseInt(game.core.fieldAt(labels[i], 0)) == col && Integer.parseInt(game.core.fieldAt(labels[i], 1)) == row)
                return labels[i];
        return null;
    }

    /**
     * Arrows step the hero; a facility or encounter cell ahead is entered instead. The left soft
     * key opens the camp menu and the right one the save slots.
     */
    void walk(int key) {
        GameState g = game;
        int dir = -1;
        if (key == -1 || key == 50)
            dir = 0;
        else if (key == -2 || key == 56)
            dir = 1;
        else if (key == -3 || key == 52)
            dir = 2;
        else if (key == -4 || key == 54)
            dir = 3;
        else if (key == -6)
            g.openView(2);
        else if (key == -7)
            chooseSlot(true);
        if (dir < 0)
            return;
        BattleField hero = g.battle;
        hero.stats[9] = (byte) dir;
        int col = hero.stats[0] + GameState.directions[dir][0];
        int row = hero.stats[1] + GameState.directions[dir][1];
        Effect e = effectAt(col, row);
        if (e != null && e.category() == FACILITY) {
            String label = labelAt(col, row);
            if (label != null) {
                g.startMenu = (byte) Integer.parseInt(g.core.fieldAt(label, 2));
                g.shopId = (byte) Integer.parseInt(g.core.fieldAt(label, 3));
                g.menuKind = (byte) Integer.parseInt(g.core.fieldAt(label, 4));
                g.openView(1);
            }
            return;
        }
        if (e != null && e.category() == ENCOUNTER) {
            String label = labelAt(col, row);
            if (label != null)
                encounter(Integer.parseInt(g.core.fieldAt(label, 3)));
            return;
        }
        int terrain = g.renderer.terrainAt(col, row);
        if ((e != null && e.category() == PASSIVE) || terrain < 1 || terrain > 2)
            return;
        hero.stats[0] = (byte) col;
        hero.stats[1] = (byte) row;
        if (terrain == 2 && g.rollChance(10))
            encounter(g.mapExtra[0][1]);
    }

    /** A battle against encounter row `row` of the arena map, returning here afterwards. */
    void encounter(int row) {
        GameState g = game;
        g.viewX = g.battle.stats[0];
        g.viewY = g.battle.stats[1];
        g.savedViewMode = g.viewMode;
        GameState.cursorIndex = (byte) row;
        g.views.removeAllElements();
        g.core.loader.enterStage(0, 0, 0, 0, false);
    }

    /** Whether count more (or fewer, when negative) of an item or piece of equipment fit. */
    boolean canHold(int id, int kind, int count, boolean showMsg) {
        BattleField b = game.battle;
        int have = kind == 4 || kind == 5 ? b.stockCount(id) : b.itemList.size();
        if (have + count >= 0 && have + count <= STOCK_MAX)
            return true;
        if (showMsg)
            Dialog.getInstance(game).showMessage(game.texts[25], null, 2);
        return false;
    }

    // ── Battle turns ──────────────────────────────────────────────────

    /**
     * The fighter of a turn entry. Members are found by roster index, as a swap puts the new
     * unit at the same index; enemies by position, as a capture takes one out of the roster.
     */
    Combatant actor(int[] entry) {
        if (entry[1] == 6)
            return game.battle;
        if (entry[1] == 7)
            return game.enemyField;
        if (entry[1] < 3) {
            for (int i = 0; i < game.enemyField.roster.size(); i++)
                if (((Unit) game.enemyField.roster.elementAt(i)).vitals[22] == entry[1])
                    return (Combatant) game.enemyField.roster.elementAt(i);
            return null;
        }
        return entry[2] < game.battle.roster.size() ? (Combatant) game.battle.roster.elementAt(entry[2]) : null;
    }

    /**
     * A new round: the hero gives his orders first, then every fighter still standing takes a
     * turn, fastest first. Entries are {speed, position, roster index}; the units keep the
     * positions the arena gave them (two members stand at 3 and 5).
     */
    void startRound() {
        GameState g = game;
        g.areas.removeAllElements();
        current = null;
        if (!g.battle.isKnockedOut() || g.battle.vitals[6] == 0)
            addTurn(g.battle, 6, -1);
        for (int i = 0; i < g.battle.roster.size() && i < g.partySize; i++)
            addTurn((Combatant) g.battle.roster.elementAt(i), ((Combatant) g.battle.roster.elementAt(i)).vitals[22], i);
        for (int i = 0; i < g.enemyField.roster.size(); i++)
            addTurn((Combatant) g.enemyField.roster.elementAt(i), ((Combatant) g.enemyField.roster.elementAt(i)).vitals[22], i);
        if (g.enemyField.enabled)
            addTurn(g.enemyField, 7, -1);
        g.selectedArea = -1;
        nextTurn();
    }

    private void addTurn(Combatant c, int position, int index) {
        if (c.isKnockedOut() && c != game.battle)
            return;
        int[] entry = {c.vitals[10], position, index};
        int at = 0;
        while (position != 6 && at < game.areas.size() && (((int[]) game.areas.elementAt(at))[1] == 6 || ((int[]) game.areas.elementAt(at))[0] >= entry[0]))
            at++;
        game.areas.insertElementAt(entry, at);
    }

    /**
     * Moves to the next fighter able to act, or ends the battle when a side is down. A new turn
     * ends any paid battle-shop step (stage 3), and the hero's own turn ends his defence.
     */
    void nextTurn() {
        GameState g = game;
        if (checkEnd())
            return;
        int at = current == null ? g.selectedArea : g.areas.indexOf(current);
        current = null;
        for (at++; at < g.areas.size(); at++) {
            int[] entry = (int[]) g.areas.elementAt(at);
            Combatant c = actor(entry);
            if (c == null || (c.isKnockedOut() && c != g.battle))
                continue;
            current = entry;
            g.selectedArea = at;
            g.boxX = (byte) entry[1];
            c.store(0, -1, null);
            c.defending = false;
            g.transition = 0;
            g.stage = 0;
            if (entry[1] == 6)
                g.heroDefending = false;
            if (entry[1] >= 3 && entry[1] <= 6) {
                g.lockTimer = -1;
                g.menuCursor = 0;
                g.screenMode = 0;
                choosing = true;
            } else {
                g.screenMode = -1;
                g.lockTimer = 10;
                choosing = false;
            }
            return;
        }
        startRound();
    }

    /**
     * One battle tick. Shakes wear off; with animate only, nothing else. A player whose input
     * ended (the view leaves its modes) acts now; an enemy acts when its lock runs out.
     */
    void update(boolean animateOnly) {
        GameState g = game;
        for (int s = 0; s < 2; s++) {
            Vector side = s == 0 ? g.battle.roster : g.enemyField.roster;
            for (int i = 0; i < side.size(); i++) {
                Unit u = (Unit) side.elementAt(i);
                if (u.shakeTimer > 0)
                    u.shakeTimer--;
            }
        }
        if (animateOnly || g.battleKind != 0 || g.fadeActive || g.screenMode == 10 || current == null)
            return;
        Combatant c = actor(current);
        if (choosing) {
            if (g.screenMode == 11 && GameScreen.selectMode == 0 && g.views.size() > 0)
                g.screenMode = -1;
            if (g.screenMode != -1)
                return;
            choosing = false;
            if (c != null && c.action != null)
                act(c);
            nextTurn();
        } else if (g.lockTimer > 0 && --g.lockTimer == 0) {
            g.lockTimer = -1;
            if (c != null)
                enemyAct(c);
            nextTurn();
        }
    }

    /** An enemy strikes one standing active unit, chosen at random, with a plain attack. */
    private void enemyAct(Combatant c) {
        GameState g = game;
        Vector living = new Vector();
        for (int i = 0; i < g.battle.roster.size() && i < g.partySize; i++)
            if (!((Unit) g.battle.roster.elementAt(i)).isKnockedOut())
                living.addElement(g.battle.roster.elementAt(i));
        if (living.size() == 0)
            return;
        Combatant target = (Combatant) living.elementAt(g.rollRange(0, living.size() - 1));
        hit(c, target, damage(c, target, 0, c.stats[23]));
    }

    /**
     * Damage of an attack with the given power and element: attack plus power against half the
     * defence, plus up to an eighth more by chance, at least 1; a half more when the element
     * beats the target's, a half less when it is beaten; halved again for a defending unit, or
     * for any member while the hero defends.
     */
    int damage(Combatant attacker, Combatant target, int power, int element) {
        int d = attacker.vitals[8] + power - target.vitals[9] / 2;
        d = Math.max(1, d + game.rollRange(0, Math.max(1, d / 8)));
        int a = game.battle.affinity(element, target.stats[23]);
        if (a == 1)
            d = d * 3 / 2;
        else if (a == 2)
            d = Math.max(1, d / 2);
        if (target.defending || (game.heroDefending && game.battle.roster.contains(target)))
            d = Math.max(1, d / 2);
        return d;
    }

    private void hit(Combatant attacker, Combatant target, int damage) {
        target.vitals[4] = (short) Math.max(0, target.vitals[4] - damage);
        target.shakeTimer = 6;
        GameScreen.currentText = attacker.name + "→" + target.name + " -" + damage;
        if (target.isKnockedOut() && game.battle.roster.contains(target))
            game.battle.morale = Math.max(0, game.battle.morale - 10);
    }

    /**
     * The standing units a stored action reaches: the one at position, or all of the side. The
     * enemy leader is never a target, as the screens pick targets among the enemy units only.
     */
    private Vector targetsOf(int position, boolean allEnemies, boolean ownSide) {
        Vector v = new Vector();
        BattleField side = ownSide ? game.battle : game.enemyField;
        int count = ownSide ? Math.min(game.partySize, side.roster.size()) : side.roster.size();
        for (int i = 0; i < count; i++) {
            Unit u = (Unit) side.roster.elementAt(i);
            if (!u.isKnockedOut() && (allEnemies || u.vitals[22] == position))
                v.addElement(u);
        }
        return v;
    }

    /**
     * Carries out a player's stored action: slot -2 attacks, -4 throws the capture item, and a
     * skill row pays its MP (a morale skill, [21] 1, spends the morale instead) and reaches its
     * targets: its power hurts enemies, or restores HP or MP (category 15) or raises attack,
     * defence or speed (16 to 18) of an own unit; category 29 with [2] 5 raises the morale.
     */
    void act(Combatant c) {
        GameState g = game;
        byte[] row = c.action;
        if (c.actionSlot == -4) {
            capture();
            return;
        }
        if (c.actionSlot == -2) {
            Vector t = targetsOf(c.actionTarget, false, false);
            if (t.size() > 0)
                hit(c, (Combatant) t.elementAt(0), damage(c, (Combatant) t.elementAt(0), 0, c.stats[23]));
            return;
        }
        int category = row[5];
        if (row[21] == 1)
            g.battle.morale = 0;
        else
            c.vitals[5] = (short) Math.max(0, c.vitals[5] - g.battle.mpCost(row[1], row[4]));
        int power = g.battle.skillEffect(row[1], row[3], row[6]);
        if (category == 29 && row[2] == 5) {
            g.battle.morale = Math.min(100, g.battle.morale + power);
            return;
        }
        boolean own = (category >= 14 && category <= 20) || category == 29;
        Vector targets = targetsOf(c.actionTarget, !own && row[2] % 2 == 1, own);
        for (int i = 0; i < targets.size(); i++) {
            Combatant t = (Combatant) targets.elementAt(i);
            if (!own) {
                hit(c, t, damage(c, t, power, row[18]));
                continue;
            }
            if (category == 15)
                t.vitals[5] = (short) Math.min(t.vitals[7], t.vitals[5] + power);
            else if (category >= 16 && category <= 18)
                t.vitals[8 + category - 16] += power;
            else
                t.vitals[4] = (short) Math.min(t.vitals[6], t.vitals[4] + power);
            GameScreen.currentText = c.name + "→" + t.name + " +" + power;
        }
    }

    /**
     * The capture item's power (capturePower) against the target's remaining HP: power x 15 %
     * plus up to 50 % as its HP falls. A caught enemy joins the roster as its capture type.
     */
    void capture() {
        GameState g = game;
        Unit target = (Unit) g.enemyField.roster.elementAt(g.battle.selectedSlot);
        int chance = g.battle.capturePower * 15 + 50 * (target.vitals[6] - target.vitals[4]) / Math.max(1, target.vitals[6]);
        if (target.isKnockedOut() || !g.rollChance(chance)) {
            GameScreen.currentText = g.texts[232];
            return;
        }
        g.enemyField.roster.removeElement(target);
        g.core.loader.createUnit(g.battle.roster, target.stats[56], target.stats[5], 4, 1, true, 0);
        GameScreen.currentText = target.name + g.texts[233];
    }

    /**
     * Victory when no enemy unit stands: the fade plays and the view shows the results. Defeat
     * when no active unit stands: the fallen get 1 HP back and the hero returns to the map,
     * without rewards.
     */
    boolean checkEnd() {
        GameState g = game;
        boolean won = targetsOf(-1, true, false).size() == 0;
        if (!won && targetsOf(-1, true, true).size() > 0)
            return false;
        current = null;
        g.screenMode = -1;
        for (int i = 0; i < g.battle.roster.size(); i++) {
            Unit u = (Unit) g.battle.roster.elementAt(i);
            if (!won && u.isKnockedOut())
                u.vitals[4] = 1;
        }
        if (won) {
            g.fadeActive = true;
            g.fadeInFrame = 0;
        } else if (g.views.size() > 0) {
            ((GameScreen) g.views.elementAt(0)).startRound();
        }
        return true;
    }

    // ── Save slots ────────────────────────────────────────────────────

    /** The labels of the saved slots, read from the stores that exist. */
    static void readLabels(GameState g) {
        String[] stores = RecordStore.listRecordStores();
        for (int slot = 0; slot + 1 < GameState.saveNames.length; slot++) {
            GameState.saveNames[slot + 1] = g.texts[225];
            for (int i = 0; stores != null && i < stores.length; i++)
                if (stores[i].equals(g.saveName + slot))
                    GameState.saveNames[slot + 1] = labelOf(g, slot);
        }
    }

    /** The hero's level as saveGame labels it, from the start of the saved hero. */
    private static String labelOf(GameState g, int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore(g.saveName + slot, false);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            GameCore.readArray(dis, 0, 1);
            dis.readUTF();
            dis.skipBytes(g.core.flags.length);
            for (int j = 0; j < g.visitFlags.length; j++)
                dis.skipBytes(dis.readByte());
            dis.readBoolean();
            dis.readUTF();
            byte[] stats = new byte[g.battle.stats.length];
            dis.readFully(stats);
            return "\u8bb0\u5f55 \u4eba\u7269\uff1a" + stats[5] + "\u7ea7";
        } catch (Exception e) {
            return g.texts[225];
        }
    }

    /** Lists the labelled slots; the chosen one is saved into, or loaded when it holds a save. */
    void chooseSlot(boolean save) {
        GameState g = game;
        readLabels(g);
        String[] options = new String[GameState.saveNames.length - 1];
        System.arraycopy(GameState.saveNames, 1, options, 0, options.length);
        int result = Dialog.getInstance(g).runDialog(GameState.saveNames[0], 11, 0, options, null, 2);
        if ((result & 0xFF) != 1)
            return;
        int slot = result >> 8;
        if (save) {
            g.core.loader.saveGame(slot);
            g.core.saveInfo = GameState.saveNames[slot + 1];
            Dialog.getInstance(g).showMessage(g.texts[231], null, 2);
        } else if (options[slot].equals(g.texts[225])) {
            Dialog.getInstance(g).showMessage(g.texts[230], null, 2);
        } else if (g.core.loader.loadGame(slot)) {
            g.core.saveInfo = options[slot];
            g.homeId = g.mapExtra[0][0];
            g.mapId = g.battleKind;
            g.state = GameState.FIELD;
        }
    }
}
