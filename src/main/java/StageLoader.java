/*
 * Loads a numbered map resource into a GameState, enters a stage, saves and restores the whole
 * game through an RMS record store, builds units from table rows, and draws frames, glyph strings,
 * numbers and menu boxes from sprite data. enterStage calls loadMap, which calls clearLevelData
 * and then reads "/resmap<index>.bin" and calls fillEmptyLists. loadGame reads one record field by
 * field, calls enterStage with restoring set, and then reads the remaining fields. saveGame writes
 * the same fields in the same order, so the two methods must be changed together. Every method
 * works through the shared core and state references, and updateShake keeps its counters in fields
 * between calls.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds the GameCore and GameState passed to the constructor and acts on them directly rather than
 * keeping its own copies of the data.
 */
public class StageLoader {

    //================================================================
    // Constructor & Initialization
    //================================================================

    public StageLoader(GameCore c, GameState s) {
        // Both references are required; every method dereferences core or state without a null
        // check.
        this.core = c;
        this.state = s;
    }

    /**
     * Only checks the amount and shows texts[85] when gold is short; it does not deduct gold. A
     * count equal to the gold is allowed, so with 100 gold a count of 100 returns true and 101
     * returns false.
     */
    boolean canPay(int count) {
		if(count > Player.gold)
        {
            Dialog dlg = Dialog.getInstance(state);
            dlg.showMessage(state.texts[85], (short[]) null, 2);
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Uses stats[14..17] as four slots. Slot -1 empties all four, hands each non-zero entry back
     * to stock through state.battle.changeStock and returns -1. Otherwise id > 0 stores id and
     * id <= 0 empties the slot; the previous value is returned.
     */
    int clearSlot(Unit obj, int slot, int id)
    {
        // Stays -1 only on the clear-all path, which is how the caller tells that case apart from
        // a returned slot value.
        byte oldSpell = -1;
        if(slot == -1)
        {
            for(int i = 0; i < 4; i++)
                if(obj.stats[14 + i] != 0)
                {
                    // Each id is handed back before its slot is zeroed; zeroing first would pass 0
                    // to changeStock and the entry would be lost.
                    state.battle.changeStock(obj.stats[14 + i], 1, 1);
                    obj.stats[14 + i] = 0;
                }

        } else
        if(id > 0)
        {
            oldSpell = obj.stats[14 + slot];
            // The id is narrowed to a byte, so ids must fit in -128..127; an id of 200 would be
            // stored as -56.
            obj.stats[14 + slot] = (byte)id;
        } else
        {
            oldSpell = obj.stats[14 + slot];
            obj.stats[14 + slot] = 0;
        }
        return oldSpell;
    }

    /**
     * Empties the unit, effect and level-object lists and drops every map array so that loadMap
     * can refill them. mapRoot, unitTypes and mapSizes are not reset here, so they keep their old
     * values until they are overwritten.
     */
    void clearLevelData(GameState g)
    {
        g.units.removeAllElements();
        g.effects.removeAllElements();
        g.battle.levelObjects.removeAllElements();
        System.gc();
        // The test uses state.battleKind rather than g's value, and it runs before g.mapTiles is
        // nulled because setTable still needs the old tile table.
        if(state.battleKind != 0)
        {
            core.setTable(g.mapTiles, 0);
            try
            {
                // Any exception while releasing the item frames is ignored so that the map arrays
                // below are cleared in every case.
                if(core.weapons.size() > 0)
                    core.releaseFrames(core.items, 2);
            }
			catch(Exception e) { }
        }
		g.mapTiles = null;
        g.mapName = null;
        g.mapHeader = null;
        g.masks = null;
        g.tileRows = null;
        g.mapLabels = (String[][]) null;
        g.mapExtra = (int[][]) null;
        g.mapCells = (int[][]) null;
        System.gc();
    }

    /**
     * Returns false only when stageData[5] is missing or the index is out of range, and true in
     * every other case, even if reading the resource threw part way. Note that flags[mapIndex] is
     * set and the old level is cleared before the range check, so a rejected index still loses the
     * current level.
     */
    boolean loadMap(int mapIndex, GameState g, boolean firstLoad)
    {
        state.battle.moveCount = 0;
        state.pending = false;
        state.lastMessage = "";
        state.subIndex = 0;
        core.flags[mapIndex] = 1;
        core.pendingResource = null;
        clearLevelData(g);
        core.menuDelay = 0;
        if(core.stageData[5] == null)
            return false;
        if(mapIndex < 0 || mapIndex >= core.stageData[5].length)
            return false;
        String resName = "/resmap" + mapIndex + ".bin";
        // Shows the loading screen only on a higher difficulty with no pending state: progress is
        // raised to at least 10, and a colour from rollRange(55, 72) is chosen once and kept until
        // the load finishes.
        if(GameCore.difficulty >= 1 && core.pendingState == -1)
        {
            if(core.loadProgress < 10)
                core.loadProgress = 10;
            if(core.loadColor == 0)
                core.loadColor = state.rollRange(55, 72);
            core.flush();
        }
        System.gc();
        // The index is put straight into the resource name, so index 3 opens "/resmap3.bin".
        InputStream is = getClass().getResourceAsStream(resName);
        DataInputStream dis = new DataInputStream(is);
        try
        {
            try
            {
                // The fields are read in file order: name, tile table, primary labels and extras,
                // a 12-byte header, masks, tile rows, two unit-type lists, sub-map labels and
                // extras, then the cell grid. Any change to the file layout must keep this
                // sequence.
                g.mapName = dis.readUTF();
                g.mapTiles = (short[])GameCore.readArray(dis, 0, 2);
                String mapLabelsArr[] = (String[])GameCore.readArray(dis, 0, 0);
                int mapExtraArr[] = (int[])GameCore.readArray(dis, 0, 1);
                g.mapHeader = new byte[12];
                dis.read(g.mapHeader);
                // Header bytes 10 and 11 hold the root position. Bytes 3 and 4 are bit shifts and
                // bytes 6 to 9 are size factors, both used further on.
                g.mapRoot[0] = g.mapHeader[10];
                g.mapRoot[1] = g.mapHeader[11];
                g.masks = (int[])GameCore.readArray(dis, 5, 1);
                int rowCount = dis.readShort();
                // Tile rows are optional; with a count of 0, tileRows stays null from
                // clearLevelData.
                if(rowCount > 0)
                    g.tileRows = (short[])GameCore.readArray(dis, rowCount * 2, 2);
                for(int t = 0; t < 2; t++)
                {
                    // read unit type count and data (stored as unsigned bytes)
                    int unitCount = dis.readShort();
                    g.unitTypes[t] = new short[unitCount];
                    for(int i = 0; i < unitCount; i++)
                    {
                        // Each byte is widened as an unsigned value, so a stored 0xC8, which reads
                        // as -56, becomes 200.
                        g.unitTypes[t][i] = (short)dis.readByte(); if(g.unitTypes[t][i] < 0) g.unitTypes[t][i] += 256;
                    }

                }

                int subMapCount = dis.readShort();
                // Both arrays get one extra slot; slot 0 holds the primary labels and extras read
                // earlier, and sub-map k goes to slot k + 1.
                g.mapLabels = new String[subMapCount + 1][];
                g.mapExtra = new int[subMapCount + 1][];
                g.mapLabels[0] = mapLabelsArr;
                g.mapReady = false;
                g.mapLoaded = false;
                // Map 0 is the battle map. It resets the party selection and start positions and
                // builds the enemy line-up from the label row chosen by cursorIndex.
                if(mapIndex == 0)
                {
                    GameScreen.savedSelection = new byte[10];
                    state.phaseIndex = 0;
                    // The party size is capped at three, so 5 units give 3 and 2 units give 2.
                    state.partySize = (byte)(state.battle.units.size() > 3 ? 3 : state.battle.units.size());
                    state.anchorX = -1;
                    g.startPos = null;
                    g.startPos = new byte[8];
                    if(GameState.cursorIndex > core.maxTile)
                    {
                        // A cursorIndex above maxTile moves to a random index inside its group of
                        // cellSize entries. With maxTile 9, cellSize 4 and index 14 the group is
                        // 1, giving base 14 plus state.rollRange(0, 3).
                        int group = (GameState.cursorIndex - core.maxTile - 1) / core.cellSize;
                        GameState.cursorIndex = (byte)(core.maxTile + 1 + group * core.cellSize + state.rollRange(0, core.cellSize - 1));
                    }
                    // The eight start values are parsed from the fields of one label row. Pairs
                    // 0-1, 2-3 and 4-5 are the type and level of up to three enemies, and 6-7
                    // describe the leader. A non-numeric field throws into the catch below, and
                    // the rest of the file is then skipped.
                    for(int i = 0; i < g.startPos.length; i++)
                        g.startPos[i] = (byte)Integer.parseInt(core.fieldAt(g.mapLabels[0][GameState.cursorIndex], i));

                }
                g.mapExtra[0] = mapExtraArr;
                for(int i = 0; i < subMapCount; i++)
                {
                    g.mapLabels[i + 1] = (String[])GameCore.readArray(dis, 0, 0);
                    g.mapExtra[i + 1] = (int[])GameCore.readArray(dis, 0, 1);
                }

                byte numCols = dis.readByte();
                byte numRows = dis.readByte();
                g.mapCells = new int[numRows][];
                for(int i = 0; i < numRows; i++) {
                    g.mapCells[i] = (int[])GameCore.readArray(dis, numCols, 1);
				}
                // These sums give the map's extent from the header factors. For example, 10
                // columns with factor 16 and 8 rows with factor 8 give 160 + 64 = 224.
                g.mapSizes[8] = (short)(numCols * g.mapHeader[6] + numRows * g.mapHeader[9]);
                g.mapSizes[9] = (short)(numRows * g.mapHeader[8] + numCols * g.mapHeader[7]);
                g.mapSizes[10] = (short)numCols;
                g.mapSizes[11] = (short)numRows;
            }
            catch(Exception e) { }
            dis.close();
            if(mapIndex == 0)
            {
                state.battleStarted = false;
                state.won = false;
                state.hasMoved = false;
                state.endedTurn = false;
                state.turnCount = 0;
                state.frameTimer = 0;
                // A fresh enemy field replaces the previous one on every battle load. The leader
                // is created only when start value 6 is positive.
                state.enemyField = new BattleField(state);
                if(g.startPos[6] > 0)
                {
                    state.enemyField.makeLeader(g.startPos[6], g.startPos[7]);
                    state.enemyField.enabled = true;
                }
                // A zero type skips that enemy. The team id i (0 to 2) is stored in shorts[22],
                // which findUnit later matches on.
                for(int i = 0; i < 3; i++)
                    if(g.startPos[i * 2] != 0)
                        core.loader.createUnit(state.enemyField.units, g.startPos[i * 2], g.startPos[i * 2 + 1], 1, 1, true, i);

                for(int i = 0; i < state.enemyField.units.size(); i++)
                {
                    Unit obj = (Unit)state.enemyField.units.elementAt(i);
                    // Each enemy takes its own team id as its screen slot, so enemies use slots 0
                    // to 2.
                    g.setSlot(obj, obj.stats[20], obj.shorts[22]);
                    obj.setTurn(0, 0, 1);
                }

                // Slot 6 belongs to the player's field and slot 7 to the enemy field. Player units
                // use slots 3 to 5: a single unit is centred at 4, two units take 3 and 5, and
                // three units take 3, 4 and 5.
                g.setSlot(state.battle, state.battle.stats[20], 6);
                if(state.enemyField.enabled)
                {
                    g.setSlot(state.enemyField, state.enemyField.stats[20], 7);
                    state.enemyField.setTurn(0, 0, 1);
                }
                if(state.battle.units.size() == 1)
                {
                    Unit obj = (Unit)state.battle.units.elementAt(0);
                    g.setSlot(obj, obj.stats[20], 4);
                } else
                if(state.battle.units.size() == 2)
                {
                    Unit obj = (Unit)state.battle.units.elementAt(0);
                    g.setSlot(obj, obj.stats[20], 3);
                    obj = (Unit)state.battle.units.elementAt(1);
                    g.setSlot(obj, obj.stats[20], 5);
                } else
                {
                    for(int i = 0; i < state.battle.units.size(); i++)
                    {
                        Unit obj = (Unit)state.battle.units.elementAt(i);
                        // The ternary caps the slot at 5, so any unit from the fourth onward
                        // shares slot 5.
                        g.setSlot(obj, obj.stats[20], 3 + i >= 6 ? 5 : 3 + i);
                    }

                }
                // mark every image in use so unused map tiles can be dropped
                short markers[] = new short[core.images.length];
                for(int i = 0; i < state.battle.units.size(); i++)
                    g.markUnit((Unit)state.battle.units.elementAt(i), markers);

                for(int i = 0; i < state.enemyField.units.size(); i++)
                    g.markUnit((Unit)state.enemyField.units.elementAt(i), markers);

                // This needs at least one type in unitTypes[1], because the first entry supplies
                // the neighbour tiles that are marked.
                g.markTiles(core.tileNeighbors[state.unitTypes[1][0]], markers);
                if(state.enemyField.enabled)
                    g.markUnit(state.enemyField, markers);
                // Every tile value must be a valid index into images. Tiles whose image was not
                // marked become -1 before setTable, so their images can be dropped.
                for(int i = 0; i < g.mapTiles.length; i++)
                    if(markers[g.mapTiles[i]] == 0)
                        g.mapTiles[i] = -1;

            }
            fillEmptyLists();
            // Mode 3 is used on a first load and mode 1 otherwise; mode 0 is the release used in
            // clearLevelData.
            core.setTable(g.mapTiles, firstLoad ? 3 : 1);
            // The bar is shown full for one flush, then progress returns to -1 and the colour to 0
            // so that the next load starts fresh.
            if(core.loadProgress != -1)
            {
                core.loadProgress = 100;
                core.flush();
                core.loadColor = 0;
                core.loadProgress = -1;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // The refresh runs after both success and a caught exception.
        core.refresh();
        return true;
    }

    /**
     * Each shared list is filled only while it is empty, so later stage loads reuse data already
     * loaded. The battle kind adds further lists, and fillEmptyBuckets runs last.
     */
    protected void fillEmptyLists()
    {
        if(core.sprites.size() == 0)
            core.fillList(4, core.sprites, false);
        if(core.skillItems.size() == 0)
            core.fillList(9, core.skillItems, false);
        if(core.classItems.size() == 0)
            core.fillList(10, core.classItems, false);
        if(core.weaponItems.size() == 0)
            core.fillList(8, core.weaponItems, false);
        if(core.spellItems.size() == 0)
            core.fillList(15, core.spellItems, false);
        // Kind 0 also needs potions and armors, which releaseLists frees again. Weapons and
        // accessories are passed to fillList on every call, whether or not they are empty.
        if(state.battleKind == 0)
        {
            if(core.potions.size() == 0)
                core.fillList(3, core.potions, false);
            if(core.armors.size() == 0)
                core.fillList(2, core.armors, false);
            core.fillList(5, core.weapons, false);
            core.fillList(11, core.accessories, false);
            // The variant picks the item list id: 0 gives 9, 1 gives 12, 2 gives 13 and 3 gives
            // 14. Any other variant leaves items as it is.
            switch(state.variant)
            {
            case 0:
                core.fillList(9, core.items, false);
                break;

            case 1:
                core.fillList(12, core.items, false);
                break;

            case 2:
                core.fillList(13, core.items, false);
                break;

            case 3:
                core.fillList(14, core.items, false);
                break;
            }
        }
        fillEmptyBuckets();
    }

    /**
     * Loads each table-like bucket by id only while it is empty. createUnit, fillRecord and
     * canUpgradeSkill read unitTable, skillTable and prerequisites, so these must be filled before
     * those methods run.
     */
    protected void fillEmptyBuckets()
    {
        if(core.skillTable.size() == 0)
            core.fillBucket(0, core.skillTable);
        if(core.buildings.size() == 0)
            core.fillBucket(1, core.buildings);
        if(core.roads.size() == 0)
            core.fillBucket(3, core.roads);
        if(core.rivers.size() == 0)
            core.fillBucket(5, core.rivers);
        if(core.forests.size() == 0)
            core.fillBucket(6, core.forests);
        if(core.mountains.size() == 0)
            core.fillBucket(7, core.mountains);
        if(core.fields.size() == 0)
            core.fillBucket(4, core.fields);
        if(core.unitTable.size() == 0)
            core.fillBucket(2, core.unitTable);
        if(core.prerequisites.size() == 0)
            core.fillBucket(8, core.prerequisites);
    }

    /**
     * Frees the two lists that fillEmptyLists fills only for battle kind 0.
     */
    protected void releaseLists()
    {
        core.releaseFrames(core.potions, 0);
        core.releaseFrames(core.armors, 0);
    }

    /**
     * The kind is also the map index handed to loadMap. With restoring true, the visit flags and
     * per-cell effects are not rebuilt, because loadGame reads them from the save. A failed load
     * shows texts[9] with the kind and sets loadFailed.
     */
    public boolean enterStage(int kind, int ux, int uy, int range, boolean restoring)
    {
        // The old battleKind is tested before it is overwritten below, so a 10-frame delay is
        // requested when leaving a non-zero kind during the early phases.
        if(state.phase < 2 && state.battleKind != 0)
            core.delayFrames = 10;
        core.needsRefresh = true;
        state.battleKind = (byte)kind;
        // Kind 0 starts in phase 2 and every other kind starts in phase 0; currentMode mirrors the
        // phase.
        if(kind == 0)
            state.phase = 2;
        else
            state.phase = 0;
        core.mode = 0;
        GameState.currentMode = state.phase;
        if(!loadMap(kind, state, true))
        {
            String args[] = new String[1];
            args[0] = "" + kind;
            String msg = core.formatText(state.texts[9], args);
            Dialog dlg = Dialog.getInstance(state);
            dlg.showMessage(msg, (short[]) null, 0);
            state.loadFailed = true;
            return false;
        }
        // The mode becomes the index of the first unit type whose flag category is 52, or -1 if
        // there is none. hpCap uses category 53 and is set only for kind 0.
        core.mode = findIndexByType(52);
        if(kind == 0)
            state.hpCap = findIndexByType(53);
        state.setLayer(2, kind, true);
        state.counters[2] = 0;
        if(state.battleKind != 0 && state.unitTypes[1].length > 0)
        {
            short typeId = state.unitTypes[1][0];
            // A non-negative ux places the first type's tiles at (ux, uy) and sets a square bound
            // of range. Otherwise only the tile and flag references are attached, as loadGame does
            // by passing -1.
            if(ux >= 0)
            {
                state.battle.placeTile(ux, uy, core.tileNeighbors[typeId], core.tileFlags[typeId], 0, typeId);
                state.battle.setBounds(range, range, 0);
            } else
            {
                state.battle.tiles = core.tileNeighbors[typeId];
                state.battle.flag = core.tileFlags[typeId];
            }
        }
        if(!restoring)
        {
            if(state.visitFlags[kind] == null)
            {
                // The first visit creates one flag per mapExtra entry plus one, all set to 1. With
                // 3 sub-maps, mapExtra has 4 entries, so the array has 5. Layer 0 is set to 2 on a
                // first visit and to 1 on a later one.
                state.visitFlags[kind] = new byte[state.mapExtra.length + 1];
                for(int i = 0; i < state.visitFlags[kind].length; i++)
                    state.visitFlags[kind][i] = 1;

                state.setLayer(0, 2, true);
            } else
            {
                state.setLayer(0, 1, true);
            }
            if(state.battleKind != 0)
            {
                for(int i = 0; i < state.mapCells.length; i++)
                {
                    for(int j = 0; j < state.mapCells[i].length; j++)
                    {
                        // Each cell packs a type index and a terrain value, taken out with the
                        // header shifts and masks 2 and 3. With shift 8 and mask 0xFF, cell 0x0305
                        // gives type 3. Type 0 means no unit type, and a cell with neither value
                        // gets no effect.
                        int t = (state.mapCells[i][j] >> state.mapHeader[3]) & state.masks[2];
                        int terrain = (state.mapCells[i][j] >> state.mapHeader[4]) & state.masks[3];
                        if(t > 0 || terrain > 0)
                        {
                            int flags = 0;
                            short tiles[][] = (short[][])null;
                            int state_tmp = 1;
                            if(t > 0)
                            {
                                // The cell's type is 1-based, so 3 selects unitTypes[1][2].
                                t = state.unitTypes[1][t - 1];
                                flags = core.tileFlags[t];
                                tiles = core.tileNeighbors[t];
                            }
                            // Kind 2 is used for terrain-only cells without tiles and for category
                            // 50; every other cell uses kind 1. setup receives the column j and
                            // then the row i.
                            if(tiles == null || (flags >> 4 & 0x3f) == 50)
                                state_tmp = 2;
                            Effect e = new Effect(state);
                            e.setKind(state_tmp);
                            e.setup(j, i, tiles, flags, terrain, t);
                            state.effects.addElement(e);
                        }
                    }

                }

            }
        }
        // The HUD is created once and reused across stages; only its contents are updated.
        if(state.hud == null)
            state.hud = new HudPanel(state);
        state.hud.update();
        state.refreshViews();
        if(state.battleKind == 0 && state.views.size() == 0)
        {
            BattleView v = new BattleView(state);
            v.open(3);
            state.views.addElement(v);
        }
        // A new highlighted cursor effect of kind 2 is made on every entry, replacing the old one.
        state.battle.stats[13] = 1;
        state.cursorEffect = new Effect(state);
        state.cursorEffect.setKind(2);
        state.cursorEffect.highlighted = true;
        if(state.battleKind != 0)
        {
            // The renderer's column count comes from the first grid row, so a non-zero kind needs
            // a map with at least one row.
            state.renderer = new TileRenderer(state, (byte)0, (byte)0, (byte)0, (byte)0, GameState.directions, state.mapCells[0].length, state.mapCells.length);
            state.renderer.setMap(state.mapCells, state.tileRows, GameState.mapIndex);
        }
        return true;
    }

    /**
     * The category is bits 4 to 9 of a type's flags. Flags 0x345 give (0x345 >> 4) & 0x3F = 52.
     * Returns the position in unitTypes[1], not the type id, or -1 if no type matches.
     */
    private byte findIndexByType(int type)
    {
        for(int i = 0; i < state.unitTypes[1].length; i++)
        {
            short tileType = state.unitTypes[1][i];
            if((core.tileFlags[tileType] >> 4 & 0x3f) == type)
                return (byte)i;
        }

        return -1;
    }

    /**
     * Below or at the threshold the timer is set to 0. Above it, the count grows only while the
     * timer is 0. Once the count passes 15, each call lowers the timer by 2, and it resets to
     * resetValue once it drops below -(range + 10). With a range of 24, the reset happens when the
     * timer reaches -36.
     */
    public void updateShake(int magnitude, int threshold, int resetValue)
    {
        if(magnitude > threshold)
        {
            if(shakeTimer == 0)
                shakeCount++;
            shakeRange = (short)(core.fontHeight * magnitude);
            if(shakeCount > 15)
                shakeTimer -= 2;
            if(shakeTimer < -(shakeRange + 10))
                shakeTimer = (short)resetValue;
        } else
        {
            shakeTimer = 0;
        }
    }

    void drawTextBox(Graphics g, int x, int y, int w, int h, short b[], String t[], boolean flag)
    {
        // The options are drawn inset 10 px left and right and 6 px at the top, using
        // core.scrollPos as the scroll position.
        Dialog.getInstance(state).paintOptions(g, x + 10, y + 6, w - 20, h - 15, t, core.scrollPos, null);
    }

    /**
     * Blocks the caller while the fade runs. fadeStep is called with 0, 10, up to 250, which is 26
     * steps, each followed by a 30-unit delay and a flush. loadProgress rises by one per step.
     */
    void fadeOut()
    {
        int c = 0;
        core.running = true;
        for(; core.running; core.flush())
        {
            core.fadeStep(c);
            c += 10;
            core.loadProgress++;
            if(c >= 255)
                core.running = false;
            core.delay(30);
        }

    }

    void drawMenuScreen(Graphics g)
    {
        // The box is 80% of the screen width, capped at 160, and 3 lines tall: a 176 px screen
        // gives 140, and a 240 px screen gives 160. Screens 128 px wide or narrower use frame
        // style 4.
        int w = core.screenWidth * 8 / 10;
        if(w > 160)
            w = 160;
        int h = core.fontHeight * 3;
        int y = core.screenHeight / 2 - h * 4 / 5;
        int x = core.screenWidth / 2 - w / 2;
        core.drawFrame(g, 0, core.screenWidth <= 128 ? 4 : 0, x, y, w, h, null);
        // The title bar is 60% of the box width and is centred again.
        w = w * 6 / 10;
        x = core.screenWidth / 2 - w / 2;
        int barH = core.fontHeight + 4;
        drawBeveledFrame(g, x, y + 8, w, barH, 16769638, 1);
        g.setColor(8672007);
        // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the text is centred on the screen's
        // midline.
        g.drawString(state.texts[4], core.screenWidth / 2, y + 11, 17);
        // The two arrows shift 0 to 2 px in opposite directions, one step every 3 frames
        // (core.frameCount).
        core.drawSprite(g, core.sprites, core.screenWidth / 2 - 20 + core.frameCount / 3 % 3, y + h - 20, 3, 28, null);
        core.drawSprite(g, core.sprites, core.screenWidth / 2 + 20 - core.frameCount / 3 % 3, y + h - 20, 3, 29, null);
        g.setColor(16711680);
        // The option text comes from texts[181] onward, offset by core.phaseIndex.
        g.drawString(state.texts[181 + core.phaseIndex], core.screenWidth / 2, y + h - 6 - core.fontHeight, 17);
    }

    /**
     * Draws one frame centred on (x, y). It reads two packed ints per frame: the first holds the
     * image index in bits 24 to 31 and the source x and y, each offset by 2048, in 12-bit fields.
     * The second holds the transform code, width and height. bounds, if given, clips the result,
     * and maxX and maxY cull pieces past the screen edge.
     */
    void drawFramePiece(Graphics g, int frame, int x, int y, short bounds[], int srcShift, int maxX, int maxY)
    {
        int fi = frame << 1;
        Image img;
        // A positive forcedImage replaces the frame's own image for every piece.
        if(core.forcedImage > 0)
            img = core.images[core.forcedImage];
        else
            img = core.images[core.frameData[fi] >> 24 & 0xff];
        // The source offsets are stored with 2048 added, so a stored 2050 means x = 2, before
        // srcShift is added.
        int srcX = (core.frameData[fi] >> 12 & 0xfff) - 2048 + srcShift;
        int srcY = (core.frameData[fi] & 0xfff) - 2048;
        // 0: plain, 1-3: rotated by 90/180/270, 4-5: mirrored
        int pieceSize = core.frameData[fi + 1] >> 24 & 0xff;
        int srcW = core.frameData[fi + 1] >> 12 & 0xfff;
        int srcH = core.frameData[fi + 1] & 0xfff;
        int drawW = srcW;
        int drawH = srcH;
        if(img == null)
            return;
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        // Quarter turns swap the drawn width and height; a 10 x 4 piece rotated by 90 takes up 4 x
        // 10.
        if(pieceSize == 1 || pieceSize == 3)
        {
            drawW = srcH;
            drawH = srcW;
        }
        int clipX = x - (drawW >> 1);
        int clipY = y - (drawH >> 1);
        int left = clipX;
        int top = clipY;
        int right = drawW + left;
        int bottom = drawH + top;
        if(bounds != null)
        {
            // If the piece and the bounds do not overlap, the method returns before the clip is
            // changed. Otherwise the screen rectangle is cut down to the bounds.
            short bx2 = (short)Math.max(left, bounds[0]);
            if((short)Math.min(right, bounds[2]) <= bx2)
                return;
            short by2 = (short)Math.max(top, bounds[1]);
            if((short)Math.min(bottom, bounds[3]) <= by2)
                return;
            if(left < bounds[0])
                left = bounds[0];
            if(top < bounds[1])
                top = bounds[1];
            if(right > bounds[2])
                right = bounds[2];
            if(bottom > bounds[3])
                bottom = bounds[3];
        }
        if(right > left && bottom > top)
        {
            if(left < maxX && top < maxY)
            {
                if(right > 0 && bottom > 0)
                {
                    // A negative source origin is moved to 0, and the destination moves by the
                    // same amount so the visible pixels stay in place. The width and height are
                    // then cut to the image edge.
                    if(srcX < 0)
                    {
                        srcW += srcX;
                        clipX -= srcX;
                        srcX = 0;
                    }
                    if(srcY < 0)
                    {
                        srcH += srcY;
                        clipY -= srcY;
                        srcY = 0;
                    }
                    if(srcX + srcW > imgW)
                        srcW = imgW - srcX;
                    if(srcY + srcH > imgH)
                        srcH = imgH - srcY;
                    // The clip limits drawing to the visible rectangle. The image is drawn offset
                    // so that the chosen source region lands at (clipX, clipY), and DirectGraphics
                    // is obtained only for transformed pieces.
                    g.setClip(left, top, right - left, bottom - top);
                    DirectGraphics dg2 = pieceSize == 0 ? null : DirectUtils.getDirectGraphics(g);
                    switch(pieceSize)
                    {
                    case 0:
                        // 0x10 | 4 is Graphics.TOP | Graphics.LEFT. For the rotated and flipped
                        // cases, the offsets measure from the opposite image edge because the
                        // transform turns the whole image.
                        g.drawImage(img, clipX - srcX, clipY - srcY, 0x10 | 4);
                        break;

                    case 1:
                        dg2.drawImage(img, clipX - srcY, clipY - (imgW - srcX - srcW), 0x10 | 4, 90);
                        break;

                    case 2:
                        dg2.drawImage(img, clipX - (img.getWidth() - srcX - srcW), clipY - (img.getHeight() - srcY - srcH), 0x10 | 4, 180);
                        break;

                    case 3:
                        dg2.drawImage(img, clipX - (imgH - srcY - srcH), clipY - srcX, 0x10 | 4, 270);
                        break;

                    case 4:
                        // 8192 and 16384 are DirectGraphics.FLIP_HORIZONTAL and FLIP_VERTICAL.
                        // Codes above 5 set the clip but draw nothing.
                        dg2.drawImage(img, clipX - (img.getWidth() - srcX - srcW), clipY - srcY, 0x10 | 4, 8192);
                        break;

                    case 5:
                        dg2.drawImage(img, clipX - srcX, clipY - (img.getHeight() - srcY - srcH), 0x10 | 4, 16384);
                        break;
                    }
                    // The clip is reset to the full screen, not to whatever the caller had set
                    // before.
                    g.setClip(0, 0, core.screenWidth, core.screenHeight);
                }
            }
        }
    }

    /**
     * Shows the fade and loading colour, releases tables A and B and clears the state, and only
     * then opens the store. Stale data is therefore gone even if the load fails. Returns true only
     * when a record was read in full and enterStage succeeded.
     */
    boolean loadGame(int saveId)
    {
        core.loadProgress = 1;
        fadeOut();
        core.loadColor = state.rollRange(55, 72);
        core.flush();
        core.releaseFrames(core.tableA, 2);
        core.initMap();
        core.releaseFrames(core.tableB, 2);
        state.clearAll();
        boolean result = false;
        RecordStore rs = null;
        try
        {
            state.saving = true;
            // The second argument creates the store if it is missing. An empty store has no
            // records, so the loop never runs and the result stays false.
            rs = RecordStore.openRecordStore(state.saveName + saveId, true);
            // Only the first non-empty record is used; the break after it ends the loop whether or
            // not reading succeeded. saveGame writes exactly one record per store.
            for(int i = 1; i < rs.getNextRecordID(); i++)
            {
                if(rs.getRecordSize(i) <= 0)
                    continue;
                byte data[] = rs.getRecord(i);
                if(data == null)
                    continue;
                ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
                DataInputStream dis = new DataInputStream(bais);
                try
                {
                    state.counters = (int[])GameCore.readArray(dis, 0, 1);
                    core.playerName = dis.readUTF();
                    dis.read(core.flags);
                    for(int j = 0; j < state.visitFlags.length; j++)
                    {
                        // A length of 0 stands for a null entry, matching how saveGame writes
                        // unvisited maps.
                        byte len = dis.readByte();
                        if(len == 0)
                        {
                            state.visitFlags[j] = null;
                        } else
                        {
                            state.visitFlags[j] = new byte[len];
                            dis.read(state.visitFlags[j]);
                        }
                    }

                    core.hasCheckpoint = dis.readBoolean();
                    state.loadFailed = false;
                    state.battle = new BattleField(state);
                    state.battle.loadFrom(dis);
                    // Each unit list is emptied before it is reloaded. Each count is a signed
                    // byte, so a list must hold 127 units or fewer to be read back.
                    state.battle.units.removeAllElements();
                    core.party.removeAllElements();
                    core.reserve.removeAllElements();
                    byte count = dis.readByte();
                    for(int k = 0; k < count; k++)
                    {
                        Unit u = new Unit(state);
                        u.loadFrom(dis);
                        state.battle.units.addElement(u);
                    }

                    count = dis.readByte();
                    for(int k = 0; k < count; k++)
                    {
                        Unit u = new Unit(state);
                        u.loadFrom(dis);
                        core.party.addElement(u);
                    }

                    count = dis.readByte();
                    for(int k = 0; k < count; k++)
                    {
                        Unit u = new Unit(state);
                        u.loadFrom(dis);
                        core.reserve.addElement(u);
                    }

                    Player.gold = dis.readInt();
                    Player.supplyA = dis.readInt();
                    Player.supplyB = dis.readInt();
                    state.soundOn = dis.readBoolean();
                    state.battle.turnCounter = dis.readInt();
                    state.battle.fieldCol = dis.readByte();
                    state.battle.fieldRow = dis.readByte();
                    state.battle.fieldTick = dis.readInt();
                    int entryCount = dis.readByte();
                    core.unitFlags = new byte[entryCount][2];
                    for(int k = 0; k < core.unitFlags.length; k++)
                        dis.read(core.unitFlags[k]);

                    GameState.mapIndex = dis.readByte();
                    GameState.cursorIndex = dis.readByte();
                    state.phase = dis.readByte();
                    state.battleKind = dis.readByte();
                    // enterStage rebuilds the map from its resource but, with restoring set, adds
                    // no cell effects. clearLevelData has already emptied the effects, so index k
                    // below lines up with the effect just added.
                    if(enterStage(state.battleKind, -1, -1, 0, true))
                    {
                        int numEffects = dis.readShort();
                        for(int k = 0; k < numEffects; k++)
                        {
                            state.effects.addElement(new Effect(state));
                            ((Effect)state.effects.elementAt(k)).loadFrom(dis);
                            // The neighbour tiles are re-attached from core.tileNeighbors using
                            // the saved tileId; a negative id leaves the tiles unset.
                            if(((Effect)state.effects.elementAt(k)).tileId >= 0)
                                ((Effect)state.effects.elementAt(k)).tiles = core.tileNeighbors[((Effect)state.effects.elementAt(k)).tileId];
                        }

                        int queueSize = dis.readByte();
                        for(int k = 0; k < queueSize; k++)
                        {
                            byte record[] = new byte[2];
                            dis.read(record);
                            core.extraRecords.addElement(record);
                        }

                        int recCount = dis.readByte();
                        state.battle.fieldNotes = new Vector(recCount);
                        for(int k = 0; k < recCount; k++)
                        {
                            byte rec[] = new byte[4];
                            dis.read(rec);
                            state.battle.fieldNotes.addElement(rec);
                        }

                        recCount = dis.readByte();
                        state.battle.routes = new byte[recCount][4];
                        for(int k = 0; k < state.battle.routes.length; k++)
                            dis.read(state.battle.routes[k]);

                        core.cursorCol = dis.readByte();
                        core.cursorRow = dis.readByte();
                        // The cursor is first moved to (-1, 0) and then to the saved cell.
                        core.applyCursor(-1, 0);
                        core.applyCursor(core.cursorCol, core.cursorRow);
                        int saveLayer = dis.readInt();
                        short pt[] = new short[2];
                        // The view cursor is placed one step from the battle field's position in
                        // the direction held in stats[9], converted to screen coordinates.
                        state.toScreen(state.battle.stats[0] + GameState.directions[state.battle.stats[9]][0], state.battle.stats[1] + GameState.directions[state.battle.stats[9]][1], pt);
                        state.cursorX = pt[0];
                        state.cursorY = pt[1];
                        state.moveCursor(state.cursorX, state.cursorY, false, true);
                        state.units.removeAllElements();
                        state.refreshField(state.battle);
                        for(int k = 0; k < state.effects.size(); k++)
                            state.initEffect((Effect)state.effects.elementAt(k));

                        // The saved layer value is the one saveGame obtained from setLayer(0, 0,
                        // false).
                        state.setLayer(0, saveLayer, true);
                        result = true;
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                dis.close();
                break;
            }

            rs.closeRecordStore();
            return result;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds the whole save in memory in the order loadGame reads it, deletes the old store, and
     * writes the buffer as the only record of a new store. Returns true once the record has been
     * added.
     */
    boolean saveGame(int saveId)
    {
        boolean result = false;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        try
        {
            try
            {
                // Every count written with writeByte is read back as a signed byte, so each list
                // must stay at 127 entries or fewer.
                GameCore.writeArray(dos, state.counters, 1);
                dos.writeUTF(core.playerName);
                dos.write(core.flags);
                for(int i = 0; i < state.visitFlags.length; i++)
                    if(state.visitFlags[i] == null)
                    {
                        dos.writeByte(0);
                    } else
                    {
                        dos.writeByte(state.visitFlags[i].length);
                        dos.write(state.visitFlags[i]);
                    }

                dos.writeBoolean(core.hasCheckpoint);
                state.battle.saveTo(dos);
                dos.writeByte(state.battle.units.size());
                for(int i = 0; i < state.battle.units.size(); i++)
                    ((Unit)state.battle.units.elementAt(i)).saveTo(dos);

                dos.writeByte(core.party.size());
                for(int i = 0; i < core.party.size(); i++)
                    ((Unit)core.party.elementAt(i)).saveTo(dos);

                dos.writeByte(core.reserve.size());
                for(int i = 0; i < core.reserve.size(); i++)
                    ((Unit)core.reserve.elementAt(i)).saveTo(dos);

                dos.writeInt(Player.gold);
                dos.writeInt(Player.supplyA);
                dos.writeInt(Player.supplyB);
                dos.writeBoolean(state.soundOn);
                dos.writeInt(state.battle.turnCounter);
                dos.writeByte(state.battle.fieldCol);
                dos.writeByte(state.battle.fieldRow);
                dos.writeInt(state.battle.fieldTick);
                dos.writeByte(core.unitFlags.length);
                for(int i = 0; i < core.unitFlags.length; i++)
                    dos.write(core.unitFlags[i]);

                dos.writeByte(GameState.mapIndex);
                dos.writeByte(GameState.cursorIndex);
                dos.writeByte(state.phase);
                dos.writeByte(state.battleKind);
                dos.writeShort(state.effects.size());
                for(int i = 0; i < state.effects.size(); i++)
                    ((Effect)state.effects.elementAt(i)).saveTo(dos);

                dos.writeByte(core.extraRecords.size());
                for(int i = 0; i < core.extraRecords.size(); i++)
                    dos.write((byte[])core.extraRecords.elementAt(i));

                dos.writeByte(state.battle.fieldNotes.size());
                for(int i = 0; i < state.battle.fieldNotes.size(); i++)
                    dos.write((byte[])state.battle.fieldNotes.elementAt(i));

                dos.writeByte(state.battle.routes.length);
                for(int i = 0; i < state.battle.routes.length; i++)
                    dos.write(state.battle.routes[i]);

                dos.writeByte(core.cursorCol);
                dos.writeByte(core.cursorRow);
                // Passing false gets the current layer value, which loadGame later applies with
                // setLayer(0, value, true).
                int layerValue = state.setLayer(0, 0, false);
                dos.writeInt(layerValue);
                // The name slot for save id n is n + 1. The description is built from the battle
                // field's stats[5] value.
                GameState.saveNames[(2 + saveId) - 1] = "";
                String saveDesc = "";
                saveDesc = saveDesc + "\u8bb0\u5f55 \u4eba\u7269\uff1a" + state.battle.stats[5] + "\u7ea7";
                GameState.saveNames[(2 + saveId) - 1] = saveDesc;
                // The old store is deleted inside the inner try, so a store that does not yet
                // exist raises an exception that is ignored, and the write still goes ahead.
                RecordStore.deleteRecordStore(state.saveName + saveId);
            }
            catch(Exception e) { }
            dos.close();
            byte buf[] = baos.toByteArray();
            // The store is reopened with create set, so it always exists for addRecord. The
            // finally block closes it even when the add throws.
            RecordStore rs = RecordStore.openRecordStore(state.saveName + saveId, true);
            try
            {
                rs.addRecord(buf, 0, buf.length);
            }
            finally
            {
                rs.closeRecordStore();
            }
            result = true;
        }
        catch(Exception e) { }
        return result;
    }

    /**
     * Fills the inside of the frame with 2 px inset and draws its edges by tiling sprite frames
     * every stepX and stepY px: 4 and 6 for the top and bottom, 5 and 7 for the sides. Corners use
     * frames 0 to 3, and styles 0 to 2 add decorations from frames 8 to 11. With a width of 40 and
     * stepX 8, edge tiles fall at 8, 16 and 24.
     */
    protected void drawFrame(Graphics g, int left, int top, int width, int height, int color, int stepX, int stepY, int marginX, int marginY, int style, short[] bounds)
    {
        int qw = 0;
        int qh = 0;
        g.setColor(color);
        // The clip is first reset to the screen and then narrowed to bounds if given. It is left
        // that way when the method returns.
        g.setClip(0, 0, core.screenWidth, core.screenHeight);
        if(bounds != null)
            g.setClip(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
        g.fillRect(left + 2, top + 2, width - 4, height - 4);
        for(int x = stepX; x < width - stepX; x += stepX)
        {
            core.drawSprite(g, core.sprites, x + left, top, 0, 4, bounds);
            core.drawSprite(g, core.sprites, x + left, top + height, 0, 6, bounds);
        }

        for(int y = stepY; y < height - stepY; y += stepY)
        {
            core.drawSprite(g, core.sprites, left, top + y, 0, 5, bounds);
            core.drawSprite(g, core.sprites, width + left, top + y, 0, 7, bounds);
        }

        core.drawSprite(g, core.sprites, left, top, 0, 0, bounds);
        core.drawSprite(g, core.sprites, left + width, top, 0, 1, bounds);
        core.drawSprite(g, core.sprites, left + width, top + height, 0, 2, bounds);
        core.drawSprite(g, core.sprites, left, top + height, 0, 3, bounds);
        if(style == 0)
        {
            core.drawSprite(g, core.sprites, left + width, top, 0, 8, bounds);
            core.drawSprite(g, core.sprites, left + width, top + height, 0, 10, bounds);
            core.drawSprite(g, core.sprites, left, top + height, 0, 9, bounds);
        } else
        if(style == 1)
        {
            core.drawSprite(g, core.sprites, left + width, top + height, 0, 10, bounds);
            core.drawSprite(g, core.sprites, left, top + height, 0, 9, bounds);
        } else
        if(style == 2)
        {
            core.drawSprite(g, core.sprites, left + width, top, 0, 11, bounds);
            core.drawSprite(g, core.sprites, left, top + height, 0, 9, bounds);
        }
    }

    /**
     * Needs a list with at least two elements; element 1 is a short array of shape ids, and
     * frameIndex wraps around it. Shape part i draws character i of title, so extra parts or extra
     * characters are ignored.
     */
    void drawSpriteText(Graphics g, Vector v, int x, int y, int frameIndex, String title, short bounds[])
    {
        if(v.size() < 2)
            return;
        short data[] = (short[])v.elementAt(1);
        int idx = frameIndex % data.length;
        int drawData[] = new int[1];
        drawData[0] = data[idx];
        int data1[] = core.shapes[drawData[0]];
        if(data1.length <= 0)
            return;
        for(int i = 0; i < data1.length && i < title.length(); i++)
        {
            // Shape parts pack the frame index in bits 20 to 30 and the x and y offsets, each with
            // 512 added, in 10-bit fields. A stored 515 means an offset of 3.
            int spriteIndex = data1[i] >> 20 & 0x7ff;
            int ox = (data1[i] >> 10 & 0x3ff) - 512;
            int oy = (data1[i] & 0x3ff) - 512;
            int w = core.frameData[spriteIndex * 2 + 1] >> 12 & 0xfff;
            int glyphSet = 0;
            // Frames taken from image 2 use glyph set 1; every other image uses set 0.
            if((core.frameData[spriteIndex * 2] >> 24 & 255) == 2)
                glyphSet = 1;
            // Each character is placed relative to half the title's total width, less 7 px.
            drawGlyphString(g, (x + ox) - (w * title.length()) / 2 - 7, y + oy, "" + title.charAt(i), false, bounds, glyphSet, w);
        }

    }

    /**
     * The int parameter state, not the field, picks the sprite set in core.weapons. With center
     * set, x moves left by half the total width: "12" at size 8 moves by 8.
     */
    protected void drawGlyphString(Graphics g, int x, int y, String s, boolean center, short b[], int state, int size)
    {
        if(center)
            x -= (s.length() * size) / 2;
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Digits map to frames 0 to 9 and the listed symbols to 10 to 17. Any other character
            // above '9' becomes -1, and one below '0' gets a negative index. Either way nothing is
            // drawn, but x still moves by size so spacing is kept.
            int index = c - 48;
            switch(c)
            {
            case 43: // '+'
                index = 10;
                break;

            case 45: // '-'
                index = 11;
                break;

            case 42: // '*'
                index = 12;
                break;

            case 37: // '%'
                index = 13;
                break;

            case 47: // '/'
                index = 14;
                break;

            case 26410: 
                index = 15;
                break;

            case 21629: 
                index = 16;
                break;

            case 20013: 
                index = 17;
                break;

            default:
                if(c > 57)
                    index = -1;
                break;
            }
            if(index >= 0 && index <= 17)
            {
                core.drawSprite(g, core.weapons, x, y, state, index, null);
                x += size;
            } else
            {
                x += size;
            }
        }

    }

    /**
     * Stores the rectangle of a frame of width w and height h centred on (x, y). A 10 x 7 frame at
     * (50, 40) gives 45, 37, 55, 44; odd sizes put the extra pixel on the right and bottom.
     */
    void computeBounds(int x, int y, int index, short b[])
    {
        int i = index * 2;
        int w = core.frameData[i + 1] >> 12 & 0xfff;
        int h = core.frameData[i + 1] & 0xfff;
        b[0] = (short)(x - (w >> 1));
        b[1] = (short)(y - (h >> 1));
        b[2] = (short)(b[0] + w);
        b[3] = (short)(b[1] + h);
    }

    /**
     * Grows b to cover every part of a shape, or only part idx when idx is 0 or more. Negative
     * entries are skipped. If no part matches, b is left as the caller passed it.
     */
    void unionBounds(int x, int y, int index, short b[], int idx)
    {
        short b2[] = {
            0, 0, 0, 0
        };
        int data[] = new int[1];
        data[0] = index;
        boolean started = false;
        int data1[] = core.shapes[index];
        if(data1.length <= 0)
            return;
        for(int i = 0; i < data1.length; i++)
            if((idx < 0 || i == idx) && data1[i] >= 0)
            {
                int itemIndex = data1[i] >> 20 & 0x7ff;
                int ax = (data1[i] >> 10 & 0x3ff) - 512;
                int ay = (data1[i] & 0x3ff) - 512;
                // The first matching part sets b outright, so the caller's old contents never
                // enter the union.
                if(!started)
                {
                    computeBounds(x + ax, y + ay, itemIndex, b);
                    started = true;
                } else
                {
                    computeBounds(x + ax, y + ay, itemIndex, b2);
                    if(b[0] > b2[0])
                        b[0] = b2[0];
                    if(b[1] > b2[1])
                        b[1] = b2[1];
                    if(b[2] < b2[2])
                        b[2] = b2[2];
                    if(b[3] < b2[3])
                        b[3] = b2[3];
                }
            }

    }

    /**
     * The two overlapping fills leave each corner pixel unpainted, giving a box with clipped
     * corners. bgIndex is used directly as the colour, and the clip is reset to the full screen
     * afterwards.
     */
    void drawPanel(Graphics g, int x, int y, int w, int h, int bgIndex, short b[])
    {
        if(b != null)
            g.setClip(b[0], b[1], b[2] - b[0], b[3] - b[1]);
        g.setColor(bgIndex);
        g.fillRect(x, y + 1, w, h - 2);
        g.fillRect(x + 1, y, w - 2, h);
        g.setClip(0, 0, core.screenWidth, core.screenHeight);
    }

    /**
     * In mode 0, the absolute value is drawn one digit at a time with no minus sign. In any other
     * mode, value is used directly as the sprite frame.
     */
    void drawNumber(Graphics g, Vector v, int mode, int spacing, int value, int left, int top, int spriteIndex, int align, int fixedLen, short b[])
    {
        int offXTens = value;
        int numDigits = 1;
        int cur = Math.abs(offXTens);
        if(mode == 0)
        {
            int divisor = 10;
            // Counts the digits by raising the divisor while the value is at least that large: 123
            // passes 10 and 100, giving 3 digits. The loop runs at most 8 times, so at most 9
            // digits are counted.
            for(int i = 0; i < 8 && cur >= divisor; i++)
            {
                if(divisor >= 10)
                    divisor *= 10;
                numDigits++;
            }

            // fixedLen replaces the count. A longer length pads with leading zeros, so 123 with 5
            // gives 0 0 1 2 3; a shorter one keeps only the low digits, so 123 with 2 gives 2 3.
            if(fixedLen > 0)
                numDigits = fixedLen;
            int digitVals[] = new int[numDigits];
            for(int i = digitVals.length - 1; i >= 0; i--)
            {
                digitVals[i] = cur % 10;
                cur /= 10;
            }

            // Align 0 draws rightward starting at left. Any other align ends the number just
            // before left, with the last digit at left - (spacing + 1).
            if(align == 0)
            {
                for(int i = 0; i < digitVals.length; i++)
                {
                    core.drawSprite(g, v, left + (spacing + 1) * i, top, spriteIndex, digitVals[i], b);
                }

            } else
            {
                for(int i = 0; i < digitVals.length; i++)
                {
                    core.drawSprite(g, v, left - (spacing + 1) * (digitVals.length - i), top, spriteIndex, digitVals[i], b);
                }

            }
        } else
        {
            core.drawSprite(g, v, left, top, spriteIndex, value, b);
        }
    }

    /**
     * Builds a unit of unitTypeId from columns of core.unitTable and appends it to v. The type is
     * marked in unitFlags[unitTypeId][1].
     */
    void createUnit(Vector v, int unitTypeId, int levelBonus, int posX, int posY, boolean placed, int teamId)
    {
        core.unitFlags[unitTypeId][1] = 1;
        Unit u = new Unit(state);
        String title[] = new String[1];
        title[0] = "";
        GameCore.readField(state.core.unitTable, unitTypeId, 0, 0, title, false);
        u.name = title[0];
        u.stats[20] = (byte)unitTypeId;
        u.stats[5] = (byte)levelBonus;
        u.stats[23] = (byte)GameCore.readField(state.core.unitTable, unitTypeId, 1, 0, null, false);
        u.stats[26] = (byte)GameCore.readField(state.core.unitTable, unitTypeId, 12, 0, null, false);
        u.stats[37] = (byte)GameCore.readField(state.core.unitTable, unitTypeId, 15, 0, null, false);
        u.stats[38] = (byte)GameCore.readField(state.core.unitTable, unitTypeId, 16, 0, null, false);
        u.stats[56] = (byte)GameCore.readField(state.core.unitTable, unitTypeId, 8, 0, null, false);
        u.stats[58] = (byte)GameCore.readField(state.core.unitTable, unitTypeId, 14, 0, null, false);
        u.stats[59] = (byte)GameCore.readField(state.core.unitTable, unitTypeId, 13, 0, null, false);
        for(int i = 0; i < 6; i++)
            u.shorts[13 + i] = (short)GameCore.readField(state.core.unitTable, unitTypeId, 2 + i, 0, null, false);

        u.shorts[20] = state.rankOf(levelBonus);
        // The sum is narrowed to a byte before widening. posX 1 with level 5 gives 5, while a sum
        // of 200 would be stored as -56.
        u.shorts[21] = (short)((byte)(posX + (levelBonus - 1)));
        // findUnit matches on this value.
        u.shorts[22] = (short)teamId;
        byte numRecords = 0;
        String strUnit[] = new String[1];
        strUnit[0] = "";
        GameCore.readField(state.core.unitTable, unitTypeId, 9, 0, strUnit, false);
        // Column 9 holds '/'-separated entries, each either "kind" or "kind%flags". For example,
        // "3/7%2" creates two records, of kinds 3 and 7, the second with flags 2. Each entry goes
        // through fillRecord into the next free record, with posY as the size.
        if(!strUnit[0].equals(""))
        {
            String strUnit2[] = GameCore.split(strUnit[0], '/');
            u.stats[42] = (byte)strUnit2.length;
            for(int i = 0; i < strUnit2.length; i++)
            {
                String strUnit3[] = GameCore.split(strUnit2[i], '%');
                byte tileType = (byte)Integer.parseInt(strUnit3[0]);
                byte flags = 0;
                if(strUnit3.length > 1)
                    flags = (byte)Integer.parseInt(strUnit3[1]);
                fillRecord(u.records, tileType, (byte)posY, flags, 0);
                numRecords++;
            }

        }
        // The count of entries actually handled replaces the split length set above.
        u.stats[42] = numRecords;
        u.initFrom(1, unitTypeId);
        if(placed)
        {
            // The cache is off only for the loadFrames call and is turned back on after it.
            state.core.drawing = false;
            state.core.loadFrames(u.stats[38], u.layout, true);
            state.core.drawing = true;
        }
        u.counts[0] = 0;
        // The unit's counters start at 0 and at the rank of its level.
        u.counts[1] = state.rankOf(u.stats[5]);
        v.addElement(u);
    }

    /**
     * Fills only the first record whose kind byte is 0 or less, then stops; if every record is in
     * use, nothing changes. Each record needs at least 22 bytes, and most values come from columns
     * of the skill table row tileKind.
     */
    public void fillRecord(byte records[][], byte tileKind, byte size, byte unitType, int totalPoints)
    {
        byte strTileValues[];
        for(int i = 0; i < records.length; i++)
        {
            if(records[i][0] > 0)
            {
                continue;
            }
            records[i][0] = tileKind;
            records[i][1] = size;
            records[i][2] = (byte)GameCore.readField(state.core.skillTable, tileKind, 1, 0, null, false);
            records[i][3] = (byte)GameCore.readField(state.core.skillTable, tileKind, 2, 0, null, false);
            records[i][4] = (byte)GameCore.readField(state.core.skillTable, tileKind, 3, 0, null, false);
            records[i][5] = (byte)GameCore.readField(state.core.skillTable, tileKind, 4, 0, null, false);
            records[i][6] = (byte)GameCore.readField(state.core.skillTable, tileKind, 6, 0, null, false);
            records[i][7] = (byte)GameCore.readField(state.core.skillTable, tileKind, 7, 0, null, false);
            records[i][8] = (byte)GameCore.readField(state.core.skillTable, tileKind, 8, 0, null, false);
            records[i][20] = (byte)GameCore.readField(state.core.skillTable, tileKind, 11, 0, null, false);
            records[i][21] = (byte)unitType;
            // Skill types 8 and 11 always get size 1; every other type keeps the size that was
            // passed in.
            if(records[i][2] != 8 && records[i][2] != 11)
                records[i][1] = (byte)size;
            else
                records[i][1] = (byte)1;
            String strTileParts[] = null;
			byte attacksPerStrike = 0;
            // A positive totalPoints sets byte 18 to totalPoints - 1; otherwise the value comes
            // from column 9.
            if(totalPoints > 0)
                records[i][18] = (byte)(totalPoints - 1);
            else
                records[i][18] = (byte)GameCore.readField(state.core.skillTable, tileKind, 9, 0, null, false);
            String strTileValues_1[] = new String[1];
            strTileValues_1[0] = "";
            GameCore.readField(state.core.skillTable, tileKind, 5, 0, strTileValues_1, false);
            // Column 5 is '/'-separated. The first part is either a plain number for byte 9 or
            // "a%b%c%d" for bytes 9, 16, 17 and 19; the parse failure on the plain number is what
            // selects the second form. Each later part "a%b%c" fills the next three bytes from 10.
            // For example, "4/1%2%3/5%6%7" sets 9 = 4, 10 to 12 = 1, 2, 3 and 13 to 15 = 5, 6, 7.
            if(!strTileValues_1[0].equals(""))
            {
                String strTileValues_2[] = GameCore.split(strTileValues_1[0], '/');
                try
                {
                    attacksPerStrike = 0;
                    records[i][9] = (byte)Integer.parseInt(strTileValues_2[attacksPerStrike]);
                }
                catch(Exception ex)
                {
                    strTileParts = GameCore.split(strTileValues_2[attacksPerStrike], '%');
                    records[i][9] = (byte)Integer.parseInt(strTileParts[0]);
                    records[i][16] = (byte)Integer.parseInt(strTileParts[1]);
                    records[i][17] = (byte)Integer.parseInt(strTileParts[2]);
                    records[i][19] = (byte)Integer.parseInt(strTileParts[3]);
                }
                attacksPerStrike = 0;
                for(int k = 1; k < strTileValues_2.length; k++)
                {
                    strTileParts = GameCore.split(strTileValues_2[k], '%');
                    records[i][10 + attacksPerStrike * 3] = (byte)Integer.parseInt(strTileParts[0]);
                    records[i][10 + attacksPerStrike * 3 + 1] = (byte)Integer.parseInt(strTileParts[1]);
                    records[i][10 + attacksPerStrike * 3 + 2] = (byte)Integer.parseInt(strTileParts[2]);
                    attacksPerStrike++;
                }

            }
            break;
        }

    }

    /**
     * Returns the first unit whose shorts[22] team id matches, or null when none does. createUnit
     * stores the id, and loadMap gives enemies ids 0 to 2.
     */
    protected Unit findUnit(int uid, BattleField field)
    {
        for(int i = 0; i < field.units.size(); i++)
            if(((Unit)field.units.elementAt(i)).shorts[22] == uid)
                return (Unit)field.units.elementAt(i);

        return null;
    }

    /**
     * Builds a box with stepped corners from overlapping fills. Five layers of the outer colour
     * are drawn, then four inset by 1 px and three inset by 2 px. Last comes colorA, pulled in by
     * a further colorB px on each side. Each step is 2 px narrower and 2 px taller than the one
     * before, which cuts the corners.
     */
    void drawBeveledFrame(Graphics g, int x, int y, int w, int h, int colorA, int colorB)
    {
        g.setColor(16777076);
        for(int i = 0; i < 5; i++)
            g.fillRect(x + i, (y + 4) - i, w - i * 2, (h - 8) + i * 2);

        g.setColor(16759350);
        for(int i = 0; i < 4; i++)
            g.fillRect(x + 1 + i, (y + 4) - i, (w - 2) - i * 2, (h - 8) + i * 2);

        g.setColor(16777215);
        for(int i = 0; i < 3; i++)
            g.fillRect(x + 2 + i, (y + 4) - i, (w - 4) - i * 2, (h - 8) + i * 2);

        g.setColor(colorA);
        for(int i = 0; i < 3; i++)
            g.fillRect(x + 2 + colorB + i, (y + colorB + 4) - i, (w - 4) - colorB * 2 - i * 2, ((h - 8) + i * 2) - colorB * 2);

    }

    /**
     * Finds the prerequisites row whose column 0 equals unit[0] and reads its '/'-separated
     * required kinds, at most five of them. Returns false if any battle record of a required kind
     * is below level 5. A kind with no record at all does not block the upgrade. On success,
     * unit[12] is set to 1.
     */
    boolean canUpgradeSkill(byte unit[])
    {
        byte limits[] = new byte[5];
        String req_units[] = new String[1];
        req_units[0] = "";
        for(int i = 0; i < core.prerequisites.size(); i++)
            if(GameCore.readField(state.core.prerequisites, i, 0, 0, null, false) == unit[0])
            {
                GameCore.readField(state.core.prerequisites, i, 1, 0, req_units, false);
                break;
            }

        if(!req_units[0].equals(""))
        {
            String req_units2[] = GameCore.split(req_units[0], '/');
            for(int i = 0; i < req_units2.length; i++)
                limits[i] = (byte)Integer.parseInt(req_units2[i]);

            for(int i = 0; i < req_units2.length; i++)
            {
                for(int j = 0; j < state.battle.records.length; j++)
                    if(limits[i] == state.battle.records[j][0] && state.battle.records[j][1] < 5)
                        return false;

            }

        }
        unit[12] = 1;
        return true;
    }

    // ── Core State ───────────────────────────────────────────────────
    GameCore core;
    /**
     * Both references are set once in the constructor and shared by every method, including the
     * drawing helpers.
     */
    GameState state;

    /**
     * Shake state that persists between updateShake calls; the timer counts down by 2 once the
     * count passes 15.
     */
    protected short shakeTimer = 0;
    protected int shakeCount = 0;
    protected short shakeRange = 0;
    protected short offsetX = 0;
    protected short offsetY = 0;
}
