/*
 * Walks a new game into the home town's facilities, or opens them directly with enter(), and runs
 * them through the key handler. The facilities are the shops, storage, fusion, renaming, travel,
 * the entrance help and the info board. Keys queued with Phone.keys answer the dialogs a press
 * opens, and the watched core copies each dialog's text into Phone.shown, which is compared with
 * the texts table. The hero starts at (7,8), and the walks below are traced from there as column
 * and row.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The town's facilities, walked into from the home town and run through GameScreen.handleInput. */
public class TownTest {

    /** A new game in the home town, hero at (7,8); its core notes each dialog that waits for a key. */
    static GameCore town() {
        GameCore core = Phone.watched();
        Phone.press(core, new int[]{-5});
        // shown is cleared so that a test compares only dialogs raised after the start.
        Phone.shown = null;
        return core;
    }

    /** Opens a facility as walking into its cell does. */
    static GameScreen enter(GameCore core, int startMenu, int menuKind) {
        core.state.startMenu = (byte) startMenu;
        core.state.menuKind = (byte) menuKind;
        // startMenu and menuKind are set before openView(1) builds the view.
        return core.state.openView(1);
    }

    static GameScreen view(GameCore core) {
        return (GameScreen) core.state.views.elementAt(0);
    }

    static void paint(GameCore core) {
        core.paint(Image.createImage(GameCore.screenWidth, GameCore.screenHeight).getGraphics());
    }

    static Unit unit(GameCore core, int i) {
        return (Unit) core.state.battle.roster.elementAt(i);
    }

    static void addUnits(GameCore core, int type, int count) {
        for (int i = 0; i < count; i++)
            core.loader.createUnit(core.state.battle.roster, type, 1, 4, 1, true, 0);
    }

    @Test
    public void buyingInTheThreeShopsChargesPriceTimesQuantity() {
        GameCore core = town();
        BattleField hero = core.state.battle;
        // the item shop at (5,1): three of the first potion at 20
        Phone.press(core, new int[]{-1, -1, -1, -1, -1, -1, -3, -3, -1});
        assertEquals(1, view(core).screenState);
        Phone.keys(core, new int[]{-1, -1, -5});
        // The queued ups take the quantity from 01 to 03. The purchase costs 3 × 20, leaving 940,
        // and the stock of item 1 grows from 3 to 6.
        Phone.press(core, new int[]{-5});
        assertEquals(1000 - 3 * 20, Player.gold);
        assertEquals(6, hero.stockCount(1));
        // the unit shop at (9,1): the first unit for sale, 300, after a confirmation
        Phone.press(core, new int[]{-7, -4, -4, -4, -4, -1});
        assertEquals(2, view(core).screenState);
        Phone.keys(core, new int[]{-5});
        Phone.press(core, new int[]{-5});
        // The queued fire confirms the purchase. 940 less 300 leaves 640, and the new unit of type
        // 1 joins third.
        assertEquals(940 - 300, Player.gold);
        assertEquals(3, hero.roster.size());
        assertEquals(1, unit(core, 2).stats[20]);
        // the equipment shop at (1,1): two of the first piece at 100
        Phone.press(core, new int[]{-7, -3, -3, -3, -3, -3, -3, -3, -3, -1});
        assertEquals(0, view(core).screenState);
        Phone.keys(core, new int[]{-1, -5});
        Phone.press(core, new int[]{-5});
        assertEquals(640 - 2 * 100, Player.gold);
        assertEquals(2, hero.itemList.size());
    }

    @Test
    public void sellingPaysATenthAndTakesOnlyWhatIsSold() {
        GameCore core = town();
        BattleField hero = core.state.battle;
        hero.changeStock(1, 0, 2);
        // Unit 1 is given equipment id 3, which must come back to the stock when the unit is sold.
        unit(core, 1).stats[14] = 3;
        // equipment: the second of two pieces, for a tenth of 100
        Phone.press(core, new int[]{-1, -1, -1, -1, -1, -1, -3, -3, -3, -3, -3, -3, -1, -4});
        assertEquals(8, view(core).screenState);
        Phone.keys(core, new int[]{-5});
        // Down to the second piece, fire, and the queued fire confirms: the piece sells for a
        // tenth of 100, which is 10.
        Phone.press(core, new int[]{-2, -5});
        assertEquals(1000 + 10, Player.gold);
        assertEquals(1, hero.itemList.size());
        // items: two of three potions, for a tenth of 20 each
        Phone.press(core, new int[]{-7, -4, -4, -4, -4, -1, -4});
        assertEquals(9, view(core).screenState);
        // One up sets the quantity to 02 of the three potions, paying 2 × 2 and leaving one.
        Phone.keys(core, new int[]{-1, -5});
        Phone.press(core, new int[]{-5});
        assertEquals(1010 + 2 * 2, Player.gold);
        assertEquals(1, hero.stockCount(1));
        // units: the level 2 unit, for 10 a level; its equipment goes back to the stock
        Phone.press(core, new int[]{-7, -4, -4, -4, -4, -1, -4});
        assertEquals(10, view(core).screenState);
        Phone.keys(core, new int[]{-5});
        // The second unit, level 2, sells for 20, and its piece id 3 becomes the stock's second
        // entry.
        Phone.press(core, new int[]{-2, -5});
        assertEquals(1014 + 2 * 10, Player.gold);
        assertEquals(1, hero.roster.size());
        assertEquals(3, ((byte[]) hero.itemList.elementAt(1))[0]);
    }

    @Test
    public void tooLittleGoldShowsItsTextAndChangesNothing() {
        GameCore core = town();
        GameState s = core.state;
        Player.gold = 50;
        enter(core, 1, 0);
        // Quantity 03 costs 60 against 50 gold, and the second fire dismisses texts[85].
        Phone.keys(core, new int[]{-1, -1, -5, -5});
        Phone.press(core, new int[]{-5});
        assertEquals(s.texts[85], Phone.shown);
        assertEquals(3, s.battle.stockCount(1));
        enter(core, 2, 0);
        // The first fire confirms the 300 unit, and the second dismisses the refusal.
        Phone.keys(core, new int[]{-5, -5});
        Phone.press(core, new int[]{-5});
        assertEquals(s.texts[85], Phone.shown);
        assertEquals(2, s.battle.roster.size());
        // withdrawing a unit that gained two levels in storage A costs 400
        Unit u = unit(core, 0);
        s.battle.roster.removeElement(u);
        core.party.addElement(u);
        // stats[39] takes the current level before the level rises by 2. Withdrawing then costs
        // 400, which against 50 gold gives texts[84].
        u.stats[39] = u.stats[5];
        u.stats[5] += 2;
        enter(core, 6, 6);
        Phone.press(core, new int[]{-4, -5});
        Phone.keys(core, new int[]{-5, -5});
        Phone.press(core, new int[]{-5});
        assertEquals(s.texts[84], Phone.shown);
        // The refused unit stays in the party, and the gold stays at 50.
        assertEquals(1, core.party.size());
        assertEquals(50, Player.gold);
    }

    @Test
    public void theRosterKeepsOneUnitAndNeverPassesItsCap() {
        GameCore core = town();
        GameState s = core.state;
        Vector roster = s.battle.roster;
        // Four more units bring the roster to 6, where buying is refused with texts[191] and no
        // gold is taken.
        addUnits(core, 1, 4);
        enter(core, 2, 0);
        Phone.keys(core, new int[]{-5, -5});
        Phone.press(core, new int[]{-5});
        assertEquals(s.texts[191], Phone.shown);
        assertEquals(6, roster.size());
        assertEquals(1000, Player.gold);
        Unit stored = unit(core, 5);
        roster.removeElement(stored);
        core.reserve.addElement(stored);
        // One unit goes to the reserve and a new one takes its place, keeping the roster at 6.
        addUnits(core, 1, 1);
        enter(core, 7, 7);
        Phone.press(core, new int[]{-4, -5});
        Phone.keys(core, new int[]{-5, -5});
        Phone.press(core, new int[]{-5});
        // Withdrawing from storage B into the full roster is refused with texts[25].
        assertEquals(s.texts[25], Phone.shown);
        assertEquals(6, roster.size());
        assertEquals(1, core.reserve.size());
        // Cuts the roster to its first unit alone.
        roster.setSize(1);
        enter(core, 2, 0);
        Phone.keys(core, new int[]{-5, -5});
        Phone.press(core, new int[]{-4, -5});
        // Selling the only unit is refused with texts[194].
        assertEquals(s.texts[194], Phone.shown);
        enter(core, 6, 6);
        Phone.keys(core, new int[]{-5, -5});
        Phone.press(core, new int[]{-5, -5});
        // Storing the only unit is refused with texts[26], and no step has cost gold.
        assertEquals(s.texts[26], Phone.shown);
        assertEquals(1, roster.size());
        assertEquals(0, core.party.size());
        assertEquals(1000, Player.gold);
    }

    @Test
    public void fusingTwoUnitsMakesTheResultOfTheirRecipe() {
        GameCore core = town();
        Vector roster = core.state.battle.roster;
        // The first unit is given piece id 5, which fusion must return to the stock.
        unit(core, 0).stats[15] = 5;
        // the fusion house at (13,1) opens on its entrance; the first card warns, then lists the roster
        Phone.press(core, new int[]{-1, -1, -1, -1, -1, -1, -4, -4, -4, -4, -4, -4, -1});
        Phone.keys(core, new int[]{-5});
        // Fire passes the entrance, the queued fire closes the warning card, and the roster list,
        // screen 3, follows.
        Phone.press(core, new int[]{-5});
        GameScreen v = view(core);
        assertEquals(3, v.screenState);
        unit(core, 0).skills[0][1] = 2;
        unit(core, 1).skills[0][1] = 3;
        // Fire lists the recipes, each row naming the pair and its result.
        Phone.press(core, new int[]{-5});
        assertEquals("火狐+泡泡鱼=水灵", ((String[]) v.rowsText.elementAt(0))[0]);
        // 火狐+小飞鼠 without a 小飞鼠 is refused; the valid pair after it still fuses
        Phone.press(core, new int[]{-2, -5, -5});
        // The refusal returns to subState 0 with both units kept.
        assertEquals(0, v.subState);
        assertEquals(2, roster.size());
        // The next fires reach the valid recipe at listIndex 1 and then its confirmation, subState
        // 3.
        Phone.press(core, new int[]{-5, -5});
        assertEquals(1, v.listIndex);
        Phone.press(core, new int[]{-5});
        assertEquals(3, v.subState);
        Phone.keys(core, new int[]{-5});
        Phone.press(core, new int[]{-5});
        // The queued fire confirms, and the two units become one of type 17 at level 1.
        assertEquals(1, roster.size());
        assertEquals(17, unit(core, 0).stats[20]);
        assertEquals(1, unit(core, 0).stats[5]);
        // The first unit's piece, id 5, is back in the stock.
        assertEquals(5, ((byte[]) core.state.battle.itemList.elementAt(0))[0]);
        // 水灵's own skills 水弹 (2) and 12 at the best level the sources had, then 火狐's 火球术
        byte[][] skills = unit(core, 0).skills;
        assertArrayEquals(new byte[]{2, 3}, new byte[]{skills[0][0], skills[0][1]});
        assertArrayEquals(new byte[]{12, 1}, new byte[]{skills[1][0], skills[1][1]});
        assertArrayEquals(new byte[]{1, 2}, new byte[]{skills[2][0], skills[2][1]});
        assertEquals(0, skills[3][0]);
    }

    @Test
    public void aPairFusesByItsOwnRecipeAndNoRecipeShowsItsText() {
        GameCore core = town();
        Vector roster = core.state.battle.roster;
        // Adding two units brings the roster to four.
        addUnits(core, 3, 1);
        addUnits(core, 12, 1);
        GameScreen v = enter(core, 3, 3);
        // recipe 1+2=17 is chosen, but the partner picked is of type 3: 1+3=16 is made
        Phone.press(core, new int[]{-5, -5, -4, -5});
        Phone.keys(core, new int[]{-5});
        // Four units less the two fused plus the result leave 3, and the type 16 result comes
        // last.
        Phone.press(core, new int[]{-5});
        assertEquals(3, roster.size());
        assertEquals(16, unit(core, 2).stats[20]);
        // type 12 is in no recipe
        Phone.keys(core, new int[]{-5});
        Phone.press(core, new int[]{-4, -5});
        // Picking the type 12 unit shows texts[99] and returns to subState 0.
        assertEquals(core.state.texts[99], Phone.shown);
        assertEquals(0, v.subState);
        assertEquals(3, roster.size());
        // 16+17=31 lies in the second half of the recipe table
        addUnits(core, 17, 1);
        // Fuses the type 16 unit with the added type 17, again leaving three units, the last of
        // type 31.
        Phone.press(core, new int[]{-4, -5, -5, -5});
        Phone.keys(core, new int[]{-5});
        Phone.press(core, new int[]{-5});
        assertEquals(3, roster.size());
        assertEquals(31, unit(core, 2).stats[20]);
    }

    @Test
    public void renamingGivesTheUnitTheEnteredName() {
        GameCore core = town();
        Phone.press(core, new int[]{-1, -1, -1, -1, -1, -1, -4, -4, -4, -4, -2, -5});
        assertEquals(4, view(core).screenState);
        // Right, then fire on the second unit opens the name box.
        Phone.press(core, new int[]{-4, -5});
        GameScreen.menu.box.setString("阿福");
        // Presses OK on the box as the phone's command would.
        GameScreen.menu.commandAction(GameScreen.menu.ok, GameScreen.menu.box);
        // After a painted frame, the second unit alone has the entered name, and pendingName is
        // empty.
        paint(core);
        assertEquals("阿福", unit(core, 1).name);
        assertFalse("阿福".equals(unit(core, 0).name));
        assertEquals("", GameScreen.pendingName);
    }

    @Test
    public void travelLoadsAnUnlockedDestinationAndRefusesALockedOne() {
        GameCore core = town();
        GameState s = core.state;
        // One right and three ups enter the travel post, screen 5.
        Phone.press(core, new int[]{-4, -1, -1, -1});
        assertEquals(5, view(core).screenState);
        Phone.keys(core, new int[]{-5});
        // The locked destination shows texts[196], answered by the queued fire, and battleKind
        // stays 1.
        Phone.press(core, new int[]{-2, -5});
        assertEquals(s.texts[196], Phone.shown);
        assertEquals(1, s.battleKind);
        // The unlocked destination closes the view and makes map 2 home, with battleKind 2.
        Phone.press(core, new int[]{-1, -5});
        assertEquals(0, s.views.size());
        assertEquals(2, s.battleKind);
        assertEquals(2, s.homeId);
    }

    @Test
    public void storingAndWithdrawingMovesUnitsAndChargesForLevelsGained() {
        GameCore core = town();
        Vector roster = core.state.battle.roster;
        Unit u = unit(core, 0);
        // storage A at (3,6): preview, then confirm
        Phone.press(core, new int[]{-1, -1, -3, -3, -3, -3});
        assertEquals(6, view(core).screenState);
        // Fire shows the preview, and the queued fire moves the unit from the roster to the party.
        Phone.press(core, new int[]{-5});
        Phone.keys(core, new int[]{-5});
        Phone.press(core, new int[]{-5});
        assertEquals(1, roster.size());
        assertSame(u, core.party.elementAt(0));
        // Two levels gained in storage cost 400 on withdrawal.
        u.stats[5] += 2;
        Phone.press(core, new int[]{-4, -5});
        assertEquals(14, view(core).screenState);
        Phone.keys(core, new int[]{-5});
        Phone.press(core, new int[]{-5});
        // The dialog joins texts[28], the price, texts[126] and texts[195].
        assertEquals(core.state.texts[28] + 400 + core.state.texts[126] + core.state.texts[195], Phone.shown);
        assertEquals(1000 - 400, Player.gold);
        assertEquals(2, roster.size());
        assertEquals(0, core.party.size());
        // storage B at (11,6) keeps units for free
        Phone.press(core, new int[]{-7, -7, -4, -4, -4, -4, -4, -4, -4});
        assertEquals(7, view(core).screenState);
        Phone.keys(core, new int[]{-5});
        Phone.press(core, new int[]{-5, -5});
        assertEquals(1, core.reserve.size());
        Phone.keys(core, new int[]{-5});
        // Withdrawing from the reserve takes no gold, which stays at 600.
        Phone.press(core, new int[]{-4, -5, -5});
        assertEquals(2, roster.size());
        assertEquals(0, core.reserve.size());
        assertEquals(600, Player.gold);
    }

    @Test
    public void theEntranceLeadsToItsScrollingHelpOrToTheFacility() {
        GameCore core = town();
        // The fusion test's walk ends on the entrance screen, 18.
        Phone.press(core, new int[]{-1, -1, -1, -1, -1, -1, -4, -4, -4, -4, -4, -4, -1});
        GameScreen v = view(core);
        assertEquals(18, v.screenState);
        // Down and fire open the help, 19, and scrollMax is only set once a frame is painted.
        Phone.press(core, new int[]{-2, -5});
        assertEquals(19, v.screenState);
        paint(core);
        assertTrue(core.scrollMax > 0);
        Phone.press(core, new int[]{-2});
        assertEquals(1, core.scrollPos);
        // Back to the entrance, then up and fire choose the facility. texts[206] is shown, and the
        // roster list, screen 3, opens.
        Phone.press(core, new int[]{-5, -1});
        Phone.keys(core, new int[]{-5});
        Phone.press(core, new int[]{-5});
        assertEquals(core.state.texts[206], Phone.shown);
        assertEquals(3, v.screenState);
        // Each back steps out one level: first to the entrance, then out of the facility.
        Phone.press(core, new int[]{-7});
        assertEquals(18, v.screenState);
        Phone.press(core, new int[]{-7});
        assertEquals(0, core.state.views.size());
    }

    @Test
    public void theInfoBoardShowsThreeTopicsEachWithItsText() {
        GameCore core = town();
        // One up and one left open the board, which lists three topics.
        Phone.press(core, new int[]{-1, -3});
        GameScreen v = view(core);
        assertEquals(20, v.screenState);
        assertEquals(3, v.entries.size());
        String[] texts = GameCore.split(core.textBlocks[2], '\n');
        for (int i = 0; i < 3; i++) {
            assertEquals(i, v.cursorIndex);
            assertTrue(texts[3 + i].length() > 0);
            paint(core);
            // Each topic is painted before the down key moves the cursor one entry.
            Phone.press(core, new int[]{-2});
        }
        Phone.press(core, new int[]{-5});
        assertEquals(0, core.state.views.size());
    }
}
