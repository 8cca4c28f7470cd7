/*
 * Plays the camp menu of a freshly started game key by key and checks what each job leaves in the
 * hero's BattleField, the roster's Units, the static Player supplies and the GameScreen's state.
 * Each test starts from camp() and drives the menu with play(), which queues answers for dialogs,
 * presses the keys one at a time and paints a frame after each. play() returns the text of the
 * last dialog that polled a key. Player fields and GameCore.difficulty are static and outlive a
 * test, so a test that changes difficulty sets it back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The camp menu's jobs, played through GameScreen.handleInput and painted as the loop does. */
public class CampTest {

    /**
     * A new game with the camp menu open, as the left soft key opens it on the map. Its core
     * notes the text of each dialog that asks for a key.
     */
    static GameCore camp() {
        // A watched core copies Dialog.textLines into Phone.shown whenever a dialog polls a key,
        // and play() returns that text.
        GameCore core = Phone.watched();
        // Fire on the title starts a new game, so the map, the hero and the roster exist before
        // the menu opens.
        Phone.press(core, new int[]{-5});
        core.state.openView(2);
        return core;
    }

    static GameScreen view(GameCore core) {
        // The camp menu is the only open view, so it sits at index 0.
        return (GameScreen) core.state.views.elementAt(0);
    }

    /**
     * Presses the keys, painting after each as the loop does, with the answers to dialogs queued
     * first; returns the text of the last dialog Phone.shown, or null when none was.
     */
    static String play(GameCore core, int[] keys, int answer) {
        // Keys left queued by an earlier play() are drained so they cannot answer this call's
        // dialogs. The drain comes before shown is cleared, because a key polled under an open
        // dialog would set shown.
        while (core.pollKey() != 0)
            ;
        // The first dialog gets the chosen answer and up to two later ones get fire. Answers that
        // no dialog polls stay queued until the next play() drains them.
        Phone.keys(core, new int[]{answer, -5, -5});
        Phone.shown = null;
        // One off-screen image takes every paint, as the loop would paint the screen after each
        // key.
        Image screen = Image.createImage(GameCore.screenWidth, GameCore.screenHeight);
        for (int i = 0; i < keys.length; i++) {
            Phone.press(core, new int[]{keys[i]});
            core.paint(screen.getGraphics());
        }
        return Phone.shown;
    }

    static String play(GameCore core, int[] keys) {
        return play(core, keys, -5);
    }

    @Test
    public void theHeroEquipsAWeaponAndTheOldOneGoesBackToStock() {
        GameCore core = camp();
        BattleField hero = core.state.battle;
        hero.changeStock(9, 10, 1);
        hero.changeStock(10, 10, 1);
        // Attack is read before equipping, so the check counts only the sword's bonus.
        short attack = hero.vitals[8];
        // Equipping the first listed piece puts its id, 9, into stats[14] and leaves one piece in
        // itemList.
        play(core, new int[]{-5, -5, -5});
        assertEquals(9, hero.stats[14]);
        assertEquals("the wooden sword adds 5", attack + 5, hero.vitals[8]);
        assertEquals(1, hero.itemList.size());
        // At level 1 the second piece is refused with messages[205], and the wooden sword stays
        // on.
        assertEquals(core.state.messages[205], play(core, new int[]{-5, -5}));
        assertEquals("level 1 is below the steel sword's 10", 9, hero.stats[14]);
        hero.stats[5] = 10;
        // refreshStats recomputes vitals after the level is raised to 10. Attack is read again
        // afterwards, so the next check sees only the swap: 5 off for the wooden sword and 15 on
        // for the steel one.
        hero.refreshStats(0, 1);
        attack = hero.vitals[8];
        play(core, new int[]{-5});
        assertEquals(10, hero.stats[14]);
        assertEquals(attack - 5 + 15, hero.vitals[8]);
        // The wooden sword returns to the stock as the first entry of itemList.
        assertEquals(9, ((byte[]) hero.itemList.elementAt(0))[0]);
        assertEquals(1, view(core).screenState);
    }

    @Test
    public void aHeroSkillIsLearnedWithSupplyA() {
        GameCore core = camp();
        GameScreen v = view(core);
        // The keys open the hero's skill list, screenState 10, where entry 1 is skill 27, not yet
        // learned.
        play(core, new int[]{-5, -4, 48});
        assertEquals(10, v.screenState);
        byte[] bandage = (byte[]) v.entries.elementAt(1);
        assertEquals(27, bandage[0]);
        assertEquals(0, bandage[1]);
        // Learning asks no question, so no dialog text comes back.
        assertNull(play(core, new int[]{-2, -5}));
        assertEquals(1, bandage[1]);
        // The expected 5 holds only if a new game starts supplyA at 20.
        assertEquals("20 less the cost of 15", 5, Player.supplyA);
    }

    @Test
    public void heroSkillUpgradesRefuseInnatePrerequisitesLevelFiveAndTooFewSupplies() {
        GameCore core = camp();
        GameScreen v = view(core);
        String[] m = core.state.messages;
        play(core, new int[]{-5, -4});
        byte[] slash = (byte[]) v.entries.elementAt(0);
        // The supply check refuses with messages[147], because a cost of 30 is above 20.
        assertEquals(m[147], play(core, new int[]{-5}));
        assertEquals("a cost of 30 is above 20", 1, slash[1]);
        // With ample supplies, the later refusals come from the other rules alone.
        Player.supplyA = 100;
        assertEquals(m[146], play(core, new int[]{-2, -5}));
        assertEquals("skill 25 needs 24 at level 5", 0, ((byte[]) v.entries.elementAt(1))[1]);
        // Forcing level 5 puts slash at the top, so raising it again gives messages[145].
        slash[1] = 5;
        assertEquals(m[145], play(core, new int[]{-1, -5}));
        assertEquals(5, slash[1]);
        // With entry 0 at level 5, the prerequisite of entry 1 holds, and entry 1 is learned
        // without a dialog.
        assertNull(play(core, new int[]{-2, -5}));
        assertEquals(1, ((byte[]) v.entries.elementAt(1))[1]);
        assertEquals(m[148], play(core, new int[]{48, 48, -2, -5}));
        assertEquals("the innate skill 29 stays", 1, ((byte[]) v.entries.elementAt(1))[1]);
        // Only one upgrade went through, so 70 is 100 less its cost of 30.
        assertEquals(70, Player.supplyA);
    }

    @Test
    public void aUnitSpendsAStatPointAndTheRosterIsReordered() {
        GameCore core = camp();
        BattleField hero = core.state.battle;
        // Fox is taken before any key, so the same object can be found after the reorder.
        Unit fox = (Unit) hero.roster.elementAt(0);
        short points = fox.vitals[21];
        short hp = fox.vitals[6];
        // Spending one stat point sets stats[60] to 1, takes one from vitals[21] and adds 5 to
        // vitals[6].
        play(core, new int[]{-2, -5, -5, -2, -5});
        assertEquals(1, fox.stats[60]);
        assertEquals(points - 1, fox.vitals[21]);
        assertEquals(hp + 5, fox.vitals[6]);
        fox.vitals[21] = 0;
        play(core, new int[]{-5});
        assertEquals("no points left", 1, fox.stats[60]);
        // The move keys put fox second in the roster, and the view is left at screenState 2.
        play(core, new int[]{-1, -5, -2, -5});
        assertSame(fox, hero.roster.elementAt(1));
        assertEquals(2, view(core).screenState);
    }

    @Test
    public void aUnitEquipsASlotAndRaisesASkillWithSupplyB() {
        GameCore core = camp();
        BattleField hero = core.state.battle;
        Unit fox = (Unit) hero.roster.elementAt(0);
        fox.stats[14] = 1;
        // After refreshing with the iron claws, id 1, equipped, the claws' 5 attack is counted in
        // vitals.
        fox.refreshStats(1, 0);
        hero.changeStock(2, 0, 1);
        // At level 3 the sharp claws, which need level 10, are refused with messages[205].
        assertEquals(core.state.messages[205], play(core, new int[]{-2, -5, -5, -4, -5, -5}));
        assertEquals("level 3 is below the sharp claws' 10", 1, fox.stats[14]);
        fox.stats[5] = 10;
        fox.refreshStats(1, 0);
        // Attack is read after the level refresh, so 7 is the whole difference: 12 for the new
        // claws less 5 for the old.
        short attack = fox.vitals[8];
        play(core, new int[]{-5});
        assertEquals(2, fox.stats[14]);
        assertEquals("sharp claws add 12 where iron claws added 5", attack + 7, fox.vitals[8]);
        assertEquals(1, ((byte[]) hero.itemList.elementAt(0))[0]);
        Player.supplyB = 100;
        // Raising skill slot 0 from 1 to 2 costs 40 of supplyB.
        play(core, new int[]{-4, -5});
        assertEquals(2, fox.skills[0][1]);
        assertEquals("fireball 1 to 2 costs 40", 60, Player.supplyB);
        assertEquals(11, view(core).screenState);
    }

    @Test
    public void bagItemsHealHpMpBothOrFully() {
        GameCore core = camp();
        BattleField hero = core.state.battle;
        Unit fox = (Unit) hero.roster.elementAt(0);
        fox.stats[5] = 50;
        // Each case below expects the full heal amount, so the maxima reached at level 50 must be
        // above 51 HP and 50 MP.
        fox.refreshStats(1, 0);
        play(core, new int[]{-2, -2, -5});
        // Each row holds an item id, the expected HP and the expected MP, starting from HP 1 and
        // MP 0. Item 1 adds 30 HP, item 4 adds 20 MP and item 6 adds 50 to both. Item 7 fills both
        // to vitals[6] and vitals[7], which are read once here.
        int[][] cases = {{1, 31, 0}, {4, 1, 20}, {6, 51, 50}, {7, fox.vitals[6], fox.vitals[7]}};
        for (int i = 0; i < cases.length; i++) {
            // Every stock count is zeroed, so the chosen item is the only entry and the same keys
            // reach it.
            for (int id = 0; id < hero.stockRows.length; id++)
                hero.stockRows[id][2] = 0;
            hero.stockRows[cases[i][0]][2] = 1;
            fox.vitals[4] = 1;
            fox.vitals[5] = 0;
            assertNotNull(play(core, new int[]{-4, -3, -5, -5}));
            assertEquals("HP after item " + cases[i][0], cases[i][1], fox.vitals[4]);
            assertEquals("MP after item " + cases[i][0], cases[i][2], fox.vitals[5]);
            // The one copy is spent, and the view returns to the bag, screenState 3.
            assertEquals(0, hero.stockCount(cases[i][0]));
            assertEquals(3, view(core).screenState);
        }
    }

    @Test
    public void theForgetItemRemovesTheConfirmedSkillAndOtherItemsAreRefused() {
        GameCore core = camp();
        BattleField hero = core.state.battle;
        Unit fox = (Unit) hero.roster.elementAt(0);
        // Takes out the three copies of item 1 that a new game starts with. With items 8, 9 and 10
        // added, the bag lists four entries.
        hero.changeStock(1, 4, -3);
        hero.changeStock(8, 4, 1);
        hero.changeStock(9, 4, 1);
        hero.changeStock(10, 5, 1);
        GameScreen v = view(core);
        play(core, new int[]{-2, -2, -5});
        assertEquals(4, v.entries.size());
        // Answered first with the right soft key, the flow still ends on messages[178] at
        // screenState 14, with skill slot 0 untouched.
        assertEquals(core.state.messages[178], play(core, new int[]{-5, -5, -5}, -7));
        assertEquals(14, v.screenState);
        assertEquals(1, fox.skills[0][0]);
        // One more fire removes the skill in slot 0 and spends item 8.
        play(core, new int[]{-5});
        assertEquals(0, fox.skills[0][0]);
        assertEquals(0, hero.stockCount(8));
        assertEquals(3, v.screenState);
        String[] names = {"revive", "capture ball", "rest"};
        for (int i = 0; i < names.length; i++) {
            // Each remaining item is refused with messages[209] and stays listed. The down key
            // then moves to the next one.
            assertEquals(names[i], core.state.messages[209], play(core, new int[]{-5}));
            assertEquals(3, v.screenState);
            assertEquals(3, v.entries.size());
            play(core, new int[]{-2});
        }
    }

    @Test
    public void theBestiaryShowsSeenUnitsCards() {
        GameCore core = camp();
        GameScreen v = view(core);
        // The fourth camp entry lists 60 units.
        play(core, new int[]{-2, -2, -2, -5});
        assertEquals(60, v.entries.size());
        // Fire on a seen unit opens its card at screenState 15 and loads preview frames.
        play(core, new int[]{-5});
        assertEquals(15, v.screenState);
        assertTrue(core.previewFrames.size() > 0);
        play(core, new int[]{-7, -2, -2, -5});
        assertEquals("unit 3 is not seen yet", 4, v.screenState);
    }

    @Test
    public void recordInfoShowsTheRecordOrTheNoRecordText() {
        GameCore core = camp();
        // A new game has no record, so messages[73] is shown.
        assertEquals(core.state.messages[73], play(core, new int[]{-2, -2, -2, -2, -5}));
        // Any text in saveInfo is shown as it stands.
        core.saveInfo = "REC";
        assertEquals("REC", play(core, new int[]{-5}));
        assertEquals(0, view(core).screenState);
    }

    @Test
    public void optionsApplyTheSettingAndScrollTheHelp() {
        GameCore core = camp();
        GameScreen v = view(core);
        play(core, new int[]{-1, -1, -5, -2, -5, -4, -5, -1, -5});
        assertEquals(1, GameCore.difficulty);
        // difficulty is static, so it is set back for the tests that follow.
        GameCore.difficulty = 0;
        // These keys open the help at subState 3 and scroll it two lines.
        play(core, new int[]{-2, -2, -5, -2, -2});
        assertEquals(3, v.subState);
        assertEquals(2, core.scrollPos);
        play(core, new int[]{-7});
        assertEquals(0, core.scrollPos);
    }

    @Test
    public void quitReturnsToTheTitleAndANewGameStartsClean() {
        GameCore core = camp();
        core.unitFlags[5][1] = 1;
        // Quit asks with messages[208], and the fire queued by play() confirms it. Quitting also
        // clears the unit flag set above.
        assertEquals(core.state.messages[208], play(core, new int[]{-1, -5}));
        assertEquals(GameState.TITLE, core.state.state);
        assertEquals(0, core.state.views.size());
        assertEquals(0, core.unitFlags[5][1]);
    }
}
