/*
 * Reads the game's tables, texts and maps through GameCore's loaders and StageLoader on a fresh
 * core, and checks known cells, texts and map headers. readField returns a cell as a number; when
 * it is given a one-slot array it writes the cell's text there instead, which is how cell() reads
 * it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The tables, texts and maps, read through the game's own loaders. */
public class DataTest {

    static String cell(java.util.Vector table, int row, int col) {
        String[] out = {""};
        GameCore.readField(table, row, col, 0, out, false);
        return out[0];
    }

    @Test
    public void everyTableAndTextReadsThroughItsLoader() {
        GameCore core = Phone.start();
        assertEquals("火狐", cell(core.unitTable, 1, 0));
        assertTrue(core.unitTable.size() >= 61);
        // With no output array, readField returns the cell's number.
        assertEquals(16, GameCore.readField(core.unitTable, 16, 16, 0, null, false));
        assertEquals(1, GameCore.readField(core.skillTable, 24, 11, 0, null, false));
        // Prerequisite cells hold ids separated by '/'. The first id in row 1 is 24.
        assertEquals("24", GameCore.split(cell(core.prerequisites, 1, 1), '/')[0]);
        assertEquals(8, GameCore.readField(core.itemTable, 16, 2, 0, null, false));
        assertEquals(10, GameCore.readField(core.equipTable, 9, 1, 0, null, false));
        assertEquals(17, GameCore.readField(core.recipes, 1, 2, 0, null, false));
        assertEquals(2, GameCore.readField(core.shopTable, 1, 0, 0, null, false));
        assertFalse(cell(core.nameTable, 1, 0).equals(""));
        assertFalse(cell(core.commandTable, 0, 2).equals(""));
        assertTrue(core.buildings.size() > 0);
        GameState s = core.state;
        assertSame(s.texts, s.messages);
        // formatText fills the placeholder in texts[9] with the argument "3".
        assertEquals("地图3无法载入！", core.formatText(s.texts[9], new String[]{"3"}));
        assertEquals("级", s.texts[100]);
        assertTrue(core.getLine(core.textBlocks[7], 2).length() > 0);
        assertEquals(6, GameCore.split(core.textBlocks[2], '\n').length);
        assertTrue(core.images.length > 0 && core.images[0] != null);
    }

    @Test
    public void eachMapLoadsWithItsNameSizesTypesAndEncounters() {
        GameCore core = Phone.start();
        GameState s = core.state;
        assertEquals(3, core.stageData[5].length);
        assertTrue(core.loader.loadMap(1, s, true));
        assertEquals("新手村", s.mapName);
        assertEquals(16, s.mapSizes[10]);
        assertEquals(14, s.mapSizes[11]);
        assertEquals(0, s.unitTypes[1][0]);
        assertEquals(1, s.mapExtra[0][0]);
        assertTrue(core.loader.loadMap(2, s, true));
        assertEquals("森林营地", s.mapName);
        // cursorIndex is static and is set to 9 before map 0 loads. The checks below expect row 9
        // to bring a leader.
        GameState.cursorIndex = 9;
        assertTrue(core.loader.loadMap(0, s, true));
        assertEquals(1, s.unitTypes[1].length);
        // Six bits from bit 4 of the tile flags of map 0's only unit type must give 53.
        assertEquals(53, core.tileFlags[s.unitTypes[1][0]] >> 4 & 0x3f);
        assertTrue("row 9 has a leader", s.startPos[6] > 0 && s.enemyField.enabled);
        // startPos[0] must equal the type of the first enemy, or 0 when the enemy roster is empty.
        assertEquals(s.startPos[0], s.enemyField.roster.size() > 0 ? ((Unit) s.enemyField.roster.elementAt(0)).stats[20] : 0);
    }

    @Test
    public void aMissingOrShortMapIsHandledAsLoadMapDoes() {
        GameCore core = Phone.start();
        GameState s = core.state;
        assertFalse(core.loader.loadMap(3, s, true));
        // The failing enterStage shows a dialog, which this queued fire answers.
        Phone.keys(core, new int[]{-5});
        assertFalse(core.loader.enterStage(3, 0, 0, 0, false));
        assertTrue(s.loadFailed);
        // resmap4.bin (test data) ends after its header: what was read stays, the rest is empty.
        core.stageData[5] = new byte[5];
        assertTrue(core.loader.loadMap(4, s, true));
        assertEquals("短", s.mapName);
        assertNull(s.mapCells);
    }
}
