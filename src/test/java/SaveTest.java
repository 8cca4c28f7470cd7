/*
 * Saves a changed game into slot 1 from the walking screen, then continues it on a fresh core. The
 * checks cover the position, gold, supplies, stock, equipment, skills, roster, party, flags and
 * effects. Player's static fields are zeroed in between, so only loading can bring them back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Saving into a slot while walking, and continuing from the title, through StageLoader. */
public class SaveTest {

    @Test
    public void continueRestoresWhatWasSaved() {
        GameCore core = StartTest.newGame();
        GameState s = core.state;
        // One step right puts the hero at (8,8), where continue must find him.
        Phone.press(core, new int[]{-4});
        Player.gold = 777;
        Player.supplyA = 5;
        s.battle.changeStock(2, 4, 4);
        s.battle.changeStock(3, 0, 1);
        s.battle.skills[0][1] = 3;
        Unit stored = (Unit) s.battle.roster.elementAt(1);
        stored.name = "小红";
        stored.stats[5] = 7;
        Unit first = (Unit) s.battle.roster.elementAt(0);
        // The first unit moves to the party, so both lists are saved.
        core.party.addElement(first);
        s.battle.roster.removeElement(first);
        Phone.keys(core, new int[]{-5, -5});
        // The right soft key saves into slot 1, and the two queued fires answer its dialogs.
        Phone.press(core, new int[]{-7});
        assertEquals("\u8bb0\u5f55 \u4eba\u7269\uff1a1\u7ea7", GameState.saveNames[1]);
        assertEquals(GameState.saveNames[1], core.saveInfo);

        Player.gold = 0;
        Player.supplyA = 0;
        GameCore next = Phone.start();
        // Down and fire on the title choose continue, and the queued fire answers its dialog.
        Phone.keys(next, new int[]{-5});
        Phone.press(next, new int[]{-2, -5});
        GameState t = next.state;
        assertEquals(GameState.FIELD, t.state);
        assertEquals("新手村", t.mapName);
        assertEquals(8, t.battle.stats[0]);
        assertEquals(8, t.battle.stats[1]);
        assertEquals(777, Player.gold);
        assertEquals(5, Player.supplyA);
        assertEquals(4, t.battle.stockCount(2));
        assertEquals(1, t.battle.stockCount(16));
        assertEquals(1, t.battle.itemList.size());
        assertEquals(3, t.battle.skills[0][1]);
        // Only the renamed level 7 unit stays in the roster; the other unit comes back in the
        // party.
        assertEquals(1, t.battle.roster.size());
        Unit back = (Unit) t.battle.roster.elementAt(0);
        assertEquals("小红", back.name);
        assertEquals(7, back.stats[5]);
        assertEquals(1, next.party.size());
        assertEquals(first.name, ((Unit) next.party.elementAt(0)).name);
        assertEquals(1, next.flags[1]);
        assertNotNull(t.visitFlags[1]);
        assertEquals(s.effects.size(), t.effects.size());
        assertEquals(GameState.saveNames[1], next.saveInfo);
    }

    @Test
    public void anEmptySlotSaysSoAndLoadsNothing() {
        GameCore core = Phone.start();
        // Slot 3 holds no save, so its name is texts[225] and the game stays on the title.
        Phone.keys(core, new int[]{-2, -2, -5, -5});
        Phone.press(core, new int[]{-2, -5});
        assertEquals(GameState.TITLE, core.state.state);
        assertEquals(core.state.texts[225], GameState.saveNames[3]);
    }
}
