/*
 * Plays the start of the game from the title through the key handler on a fresh core. The checks
 * cover the hero's cell, the open views, the battle state and map loads. newGame() presses fire on
 * the title, which leaves the hero at column stats[0] 7 and row stats[1] 8. Each arrow press moves
 * the hero one cell unless the map blocks it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The start of play: title, new game, walking, facilities, encounters, camp menu, travel. */
public class StartTest {

    static GameCore newGame() {
        GameCore core = Phone.start();
        Phone.press(core, new int[]{-5});
        return core;
    }

    @Test
    public void newGamePutsTheHeroOnTheHomeMap() {
        GameCore core = Phone.start();
        assertEquals(GameState.TITLE, core.state.state);
        Phone.press(core, new int[]{-5});
        GameState s = core.state;
        assertEquals(GameState.FIELD, s.state);
        assertEquals(1, s.battleKind);
        assertEquals(7, s.battle.stats[0]);
        assertEquals(8, s.battle.stats[1]);
        assertEquals(2, s.battle.roster.size());
        assertEquals(1000, Player.gold);
        assertNotNull(s.renderer);
    }

    @Test
    public void arrowsWalkAndWaterStopsTheHero() {
        GameCore core = newGame();
        BattleField hero = core.state.battle;
        // Four ups take the row from 8 to 4.
        Phone.press(core, new int[]{-1, -1, -1, -1});
        assertEquals(4, hero.stats[1]);
        // The lefts go 7, 6, 5, and the water at column 4 stops the third.
        Phone.press(core, new int[]{-3, -3, -3});
        assertEquals("the water at column 4 blocks", 5, hero.stats[0]);
        assertEquals(2, hero.stats[9]);
    }

    @Test
    public void walkingIntoAFacilityOpensItsScreenAndLeavingReturns() {
        GameCore core = newGame();
        GameState s = core.state;
        // One right, then two ups reach row 6, and the third up is refused by the travel post,
        // which opens its view instead.
        Phone.press(core, new int[]{-4, -1, -1, -1});
        assertEquals("the hero stays in front of the travel post", 6, s.battle.stats[1]);
        assertEquals(1, s.views.size());
        GameScreen view = (GameScreen) s.views.elementAt(0);
        assertEquals(1, view.phase);
        assertEquals(5, view.screenState);
        Phone.press(core, new int[]{-7});
        assertEquals(0, s.views.size());
        // The hero stays in front of the post, so one down goes to row 7.
        Phone.press(core, new int[]{-2});
        assertEquals(7, s.battle.stats[1]);
    }

    @Test
    public void theEncounterSpotStartsABattleAndTheSoftKeyOpensTheCampMenu() {
        GameCore core = newGame();
        GameState s = core.state;
        // The left soft key opens the camp menu, phase 2.
        Phone.press(core, new int[]{-6});
        assertEquals(2, ((GameScreen) s.views.elementAt(0)).phase);
        Phone.press(core, new int[]{-7});
        assertEquals(0, s.views.size());
        s.battle.stats[0] = 12;
        s.battle.stats[1] = 9;
        // From (12,9), a down press starts a battle, and viewX and viewY then hold 12 and 9.
        Phone.press(core, new int[]{-2});
        assertEquals(0, s.battleKind);
        assertEquals(GameState.BATTLE, s.state);
        assertEquals(3, ((GameScreen) s.views.elementAt(0)).phase);
        assertEquals(3, GameState.cursorIndex);
        assertTrue(s.enemyField.roster.size() > 0);
        assertEquals(12, s.viewX);
        assertEquals(9, s.viewY);
    }

    @Test
    public void travelLoadsTheOtherMapAndRestartShowsTheTitle() {
        GameCore core = newGame();
        GameState s = core.state;
        // Loads map 2 straight through the tiles, with the hero at (3,11).
        s.tiles.loadMap(2, 3, 11, 0);
        assertEquals(2, s.battleKind);
        assertEquals(2, s.homeId);
        assertEquals(3, s.battle.stats[0]);
        assertEquals(11, s.battle.stats[1]);
        core.restart();
        assertEquals(GameState.TITLE, s.state);
    }
}
