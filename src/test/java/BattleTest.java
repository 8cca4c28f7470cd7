/*
 * Plays whole battles through the game's own objects, as a player would. Each test starts a game,
 * enters an encounter row and feeds key codes with tick and paint frames between them, then checks
 * units' vitals, stock counts, gold, morale and screen modes. Every helper works on the same
 * GameCore and its GameState, so the key order in a test is the order of play. Tests that need a
 * fixed outcome swap the game's Random through roll before acting. Many tests call tick once after
 * the last key so that the chosen action resolves before anything is read.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Battles as a player fights them: a new game, an encounter of the arena map, keys through
 * GameState.handleKey (GameScreen.handleInput) and the game loop's tick and paint.
 */
public class BattleTest {

    /** A new game in a battle against encounter row `row`, the first command ring open. */
    static GameCore battle(int row) {
        // Every test that builds its own battle follows this same order: one press of -5 on a
        // fresh core, then encounter, then untilTurn.
        GameCore core = Phone.start();
        Phone.press(core, new int[]{-5});
        // untilTurn only advances while the state is BATTLE, so it relies on encounter having
        // started the battle.
        core.state.tiles.encounter(row);
        untilTurn(core);
        return core;
    }

    /** Every roll gives `value` (0 to 99): 0 makes every chance succeed, 99 every one above 99 % fail. */
    static void roll(GameCore core, final int value) {
        // Only the no-argument nextInt is overridden, so the fixed value reaches the game only
        // through calls to that method.
        core.state.random = new Random() {
            public int nextInt() {
                return value;
            }
        };
    }

    static void paint(GameCore core, int frames) {
        // Each frame paints into a new Graphics taken from one 240 by 320 off-screen image.
        Image im = Image.createImage(240, 320);
        for (int i = 0; i < frames; i++)
            core.paint(im.getGraphics());
    }

    /** The loop's frames until a command ring is open, the results show or the battle is over. */
    static void untilTurn(GameCore core) {
        GameState s = core.state;
        // The cap of 400 frames ends the loop even if no stop condition arrives, so a stuck battle
        // shows up as a failed assertion rather than a hang.
        for (int i = 0; i < 400 && s.state == GameState.BATTLE && s.screenMode != 2 && s.screenMode != 10; i++) {
            // One iteration is one loop frame: tick first, then one paint.
            s.tick();
            paint(core, 1);
        }
    }

    /** Presses each key, painting a few frames after it so that slide-ins settle. */
    static void go(GameCore core, int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            // Keys go in one at a time, each with five paint frames after it, so a sequence cannot
            // outrun the screen's slide-ins.
            Phone.press(core, new int[]{keys[i]});
            paint(core, 5);
        }
    }

    static Unit unit(GameCore core, int i) {
        // Indices follow the roster's current order, so after a swap the same index returns a
        // different unit.
        return (Unit) core.state.battle.roster.elementAt(i);
    }

    static Unit enemy(GameCore core, int i) {
        return (Unit) core.state.enemyField.roster.elementAt(i);
    }

    static BattleView view(GameCore core) {
        // Only the first view is read; once a battle ends, the escape test expects views to be
        // empty, so this would fail there.
        return (BattleView) core.state.views.elementAt(0);
    }

    /** Lets every fighter before position `boxX` wait, up to that one's open ring. */
    static void passUntil(GameCore core, int boxX) {
        GameState s = core.state;
        // The loop stops once position boxX is reached or no ring is open, e.g. at the results or
        // back in the field. The fighter at position 6 gets a different key sequence from the
        // others.
        for (untilTurn(core); s.boxX != boxX && s.screenMode == 2; untilTurn(core))
            go(core, s.boxX == 6 ? new int[]{-4, -4, -5} : new int[]{-2, -5});
    }

    /** The damage the ticker shows, "attacker→target -n". */
    static int shownDamage() {
        // For a text such as "a→b -12" this yields 12. A text without '-' gives lastIndexOf -1,
        // substring(0) is then the whole text, and parseInt throws.
        String t = GameScreen.currentText;
        return Integer.parseInt(t.substring(t.lastIndexOf('-') + 1));
    }

    // ── The jobs ──────────────────────────────────────────────────────

    @Test
    public void theRingMovesOverTheCommandsAndFireRunsOne() {
        GameCore core = battle(0);
        GameState s = core.state;
        // The first open ring belongs to position 6.
        assertEquals(6, s.boxX);
        go(core, new int[]{-4, -4});
        assertEquals(4, s.menuCursor);
        go(core, new int[]{-2, -2});
        assertEquals(5, s.menuCursor);
        go(core, new int[]{-1, -1, -3});
        assertEquals(4, s.menuCursor);
        go(core, new int[]{-5});
        untilTurn(core);
        assertEquals(3, s.boxX);
        go(core, new int[]{-2, -2});
        assertEquals(1, s.menuCursor);
        go(core, new int[]{-2, -3, -5});
        // A single tick resolves the choice before the defending flag and the next position are
        // read.
        s.tick();
        assertTrue(unit(core, 0).defending);
        assertEquals(5, s.boxX);
    }

    @Test
    public void anAttackTakesTheDamageShownFromTheChosenEnemy() {
        GameCore core = battle(1);
        go(core, new int[]{-4, -4, -5});
        untilTurn(core);
        assertEquals(3, core.state.boxX);
        // vitals[4] is the value a potion raises and vitals[6] caps, as the potion test checks.
        int hp0 = enemy(core, 0).vitals[4];
        int hp1 = enemy(core, 1).vitals[4];
        go(core, new int[]{-5, -2, -5});
        core.state.tick();
        assertEquals(hp0, enemy(core, 0).vitals[4]);
        // The floor at zero covers damage above the remaining HP. The untouched first enemy
        // confirms the extra key moved the target to the second one.
        assertEquals(Math.max(0, hp1 - shownDamage()), enemy(core, 1).vitals[4]);
    }

    @Test
    public void aHeroSkillFromItsTabCostsMpAndHitsItsTarget() {
        GameCore core = battle(1);
        GameState s = core.state;
        go(core, new int[]{-5});
        assertEquals(4, s.screenMode);
        go(core, new int[]{48});
        // Entry rows are raw byte rows. Only field 20 is checked after one press of 48 and field 0
        // after two more, without naming them.
        assertEquals(2, ((byte[]) view(core).entries.elementAt(0))[20]);
        go(core, new int[]{48, 48});
        byte[] row = (byte[]) view(core).entries.elementAt(0);
        assertEquals(24, row[0]);
        int mp = s.battle.vitals[5];
        int hp = enemy(core, 1).vitals[4];
        go(core, new int[]{-5, -2, -5});
        s.tick();
        // The hero's MP is kept on s.battle.vitals[5], and this skill takes 3 from it.
        assertEquals(mp - 3, s.battle.vitals[5]);
        assertEquals(Math.max(0, hp - shownDamage()), enemy(core, 1).vitals[4]);
    }

    @Test
    public void aPotionFromTheBagHealsAUnitAndLeavesTheStock() {
        GameCore core = battle(0);
        GameState s = core.state;
        Unit u = unit(core, 1);
        u.vitals[4] = 5;
        go(core, new int[]{-4, -5});
        assertEquals(5, s.screenMode);
        go(core, new int[]{-5, -2, -5});
        // The potion adds 30 capped by vitals[6]: from HP 5, a max of 20 gives 20 and a max of 50
        // gives 35. The bag starts with three of item 1.
        assertEquals(Math.min(u.vitals[6], 5 + 30), u.vitals[4]);
        assertEquals(2, s.battle.stockCount(1));
        s.tick();
        // After the tick the turn passes to position 3.
        assertEquals(3, s.boxX);
    }

    @Test
    public void restingBringsTheMoraleBackTo100() {
        GameCore core = battle(0);
        GameState s = core.state;
        s.battle.morale = 40;
        go(core, new int[]{-4, -5, -2, -5});
        // Morale jumps to 100 from 40. The zero counts of items 16 and 18 are checked as well.
        assertEquals(100, s.battle.morale);
        assertEquals(0, s.battle.stockCount(16));
        assertEquals(0, s.battle.stockCount(18));
        s.tick();
        assertEquals(3, s.boxX);
    }

    @Test
    public void theBattleShopSellsAPotionForGoldAndUsesItAtOnce() {
        GameCore core = battle(0);
        GameState s = core.state;
        unit(core, 0).vitals[4] = 5;
        go(core, new int[]{-4, -4, -5});
        untilTurn(core);
        Player.gold = 10;
        // A key queued by Phone.keys before a refused action should be gone afterwards, which
        // pollKey returning 0 checks. Every refusal in these tests uses this pattern.
        Phone.keys(core, new int[]{-5});
        go(core, new int[]{-4, -5, -5});
        assertEquals(0, core.pollKey());
        // With only 10 gold the purchase is refused and the HP stays at 5.
        assertEquals(5, unit(core, 0).vitals[4]);
        Player.gold = 1000;
        go(core, new int[]{-5, -5});
        // The price is 20 gold. The stock stays at 3 because the bought potion is used at once.
        assertEquals(1000 - 20, Player.gold);
        assertEquals(Math.min(unit(core, 0).vitals[6], 5 + 30), unit(core, 0).vitals[4]);
        assertEquals(3, s.battle.stockCount(1));
        // The next turn is no longer a paid one: the hero's bag potion costs stock, not gold.
        untilTurn(core);
        // Each fighter before the hero waits, so the next ring is the hero's again at position 6.
        while (s.boxX != 6) {
            go(core, new int[]{-2, -5});
            untilTurn(core);
        }
        unit(core, 0).vitals[4] = 5;
        go(core, new int[]{-4, -5, -5, -5});
        assertEquals(1000 - 20, Player.gold);
        // This time the bag pays: gold stays at 980 while the stock drops from 3 to 2.
        assertEquals(2, s.battle.stockCount(1));
    }

    @Test
    public void aBenchUnitSwapsInButAFallenOneIsRefused() {
        GameCore core = Phone.start();
        Phone.press(core, new int[]{-5});
        GameState s = core.state;
        // The roster starts with two units, as the capture test's count of three shows, so index 3
        // is the second unit added here.
        core.loader.createUnit(s.battle.roster, 3, 2, 4, 1, true, 2);
        core.loader.createUnit(s.battle.roster, 4, 2, 4, 1, true, 3);
        s.tiles.encounter(0);
        untilTurn(core);
        Unit active = unit(core, 0);
        Unit bench = unit(core, 3);
        // A bench unit at HP 0 is refused and screenMode 6 stays open. With HP 10 the same choice
        // works.
        bench.vitals[4] = 0;
        Phone.keys(core, new int[]{-5});
        go(core, new int[]{-2, -5, -5});
        assertEquals(0, core.pollKey());
        assertEquals(6, s.screenMode);
        bench.vitals[4] = 10;
        go(core, new int[]{-5, -5});
        s.tick();
        assertSame(bench, unit(core, 0));
        assertSame(active, unit(core, 3));
        // The swap exchanges roster positions 0 and 3, and the unit that came in carries 3 in
        // vitals[22].
        assertEquals(3, bench.vitals[22]);
    }

    @Test
    public void aFailedEscapeLetsTheEnemiesActAndOneThatWorksLeavesTheBattle() {
        GameCore core = battle(0);
        GameState s = core.state;
        // A roll of 99 makes the escape fail. The enemies then act from position 0 before the
        // hero's ring at 6 opens again.
        roll(core, 99);
        go(core, new int[]{-2, -2, -5});
        assertEquals(s.texts[109], view(core).statusText);
        s.tick();
        assertEquals(0, s.boxX);
        untilTurn(core);
        assertEquals(6, s.boxX);
        // a boost and a defence from the battle end with the escape
        short attack = unit(core, 0).vitals[8];
        // The boost and the defence are set by hand so the escape can be seen to undo them.
        // vitals[8] must return to its saved value.
        unit(core, 0).vitals[8] += 2;
        unit(core, 0).defending = true;
        s.heroDefending = true;
        roll(core, 0);
        go(core, new int[]{-2, -2, -5});
        assertEquals(GameState.FIELD, s.state);
        assertEquals(0, s.views.size());
        assertEquals(attack, unit(core, 0).vitals[8]);
        assertFalse(unit(core, 0).defending);
        assertFalse(s.heroDefending);
    }

    @Test
    public void aCaptureBallTakesTheEnemyIntoTheRoster() {
        GameCore core = battle(0);
        GameState s = core.state;
        // Two balls of item 10 are added. A roll of 0 makes the capture succeed, leaving one ball,
        // three units and no enemies.
        s.battle.changeStock(10, 5, 2);
        roll(core, 0);
        go(core, new int[]{-4, -5, -2, -5, -5});
        s.tick();
        assertEquals(1, s.battle.stockCount(10));
        assertEquals(3, s.battle.roster.size());
        assertEquals(1, unit(core, 2).stats[20]);
        assertEquals(0, s.enemyField.roster.size());
        assertTrue(s.fadeActive);
    }

    @Test
    public void anotherCaptureTypeNeedsTheStrongBallAndCaptureTypeNoneIsNeverCaught() {
        GameCore core = battle(2);
        GameState s = core.state;
        // One weak ball (10) and one strong ball (11) are added. The refusal leaves both the
        // roster size and the count of item 10 unchanged.
        s.battle.changeStock(10, 5, 1);
        s.battle.changeStock(11, 5, 1);
        roll(core, 0);
        // 土拨鼠 is caught as 泥蛙 (9): the weak ball is refused, the strong one catches it
        Phone.keys(core, new int[]{-5});
        go(core, new int[]{-4, -5, -2, -5, -5});
        s.tick();
        assertEquals(2, s.battle.roster.size());
        assertEquals(1, s.battle.stockCount(10));
        go(core, new int[]{-2, -5, -5});
        s.tick();
        assertEquals(0, s.battle.stockCount(11));
        assertEquals(9, unit(core, 2).stats[20]);
        // 炎鼠 has no capture type: even the strong ball is refused
        core = battle(3);
        s = core.state;
        s.battle.changeStock(11, 5, 1);
        roll(core, 0);
        Phone.keys(core, new int[]{-5});
        // After this refusal the strong ball is still in stock and all three enemies remain.
        go(core, new int[]{-4, -5, -2, -5, -2, -2, -5});
        s.tick();
        assertEquals(1, s.battle.stockCount(11));
        assertEquals(3, s.enemyField.roster.size());
    }

    @Test
    public void theResultsHandOutExperienceGoldSuppliesAndDrops() {
        GameCore core = battle(1);
        GameState s = core.state;
        roll(core, 0);
        // With both enemies at HP 0, the hero's next action leads to the results, screenMode 10.
        enemy(core, 0).vitals[4] = 0;
        enemy(core, 1).vitals[4] = 0;
        // 招财猫 (kind 11, column 4 = 4) in the last slot raises the gold by a quarter, once
        unit(core, 0).stats[17] = 12;
        int supplies = Player.supplyA;
        go(core, new int[]{-4, -4, -5});
        untilTurn(core);
        assertEquals(10, s.screenMode);
        // a key while the experience is still being handed out waits for the rest
        paint(core, 8);
        go(core, new int[]{-5});
        paint(core, 60);
        // Type 2 at level 1 and type 3 at level 2, both with money factor 10 and yield 9:
        // gold (10 * 3 + 11) * 3, experience (9 * 3 + 10) * 3, supplies (1 * 3 + 1) * 3.
        assertEquals(1000 + 123 * 125 / 100, Player.gold);
        assertEquals(supplies + 12, Player.supplyA);
        // Drops add two potions to the three in stock. The summary holds three lines.
        assertEquals(3 + 2, s.battle.stockCount(1));
        assertEquals(3, view(core).summaryLines.size());
        // 111 experience raise the hero from level 1 through 15, 30 and 55 to level 4.
        assertEquals(4, s.battle.stats[5]);
        // 111 - 15 - 30 - 55 leaves 11 experience toward the next level.
        assertEquals(111 - 15 - 30 - 55, s.battle.experience[0]);
    }

    @Test
    public void afterTheResultsTheHeroIsBackWhereTheBattleBegan() {
        GameCore core = Phone.start();
        Phone.press(core, new int[]{-5});
        GameState s = core.state;
        Unit stored = unit(core, 1);
        // Moving the unit out of the battle roster into the party puts it outside the fight. It
        // still ends with 27 experience.
        s.battle.roster.removeElement(stored);
        core.party.addElement(stored);
        int col = s.battle.stats[0];
        int row = s.battle.stats[1];
        s.tiles.encounter(0);
        untilTurn(core);
        enemy(core, 0).vitals[4] = 0;
        go(core, new int[]{-4, -4, -5});
        untilTurn(core);
        paint(core, 60);
        go(core, new int[]{-5, -5, -5});
        assertEquals(GameState.FIELD, s.state);
        assertEquals(1, s.battleKind);
        // The hero's column and row in stats[0] and stats[1] are back to their values before the
        // encounter.
        assertEquals(col, s.battle.stats[0]);
        assertEquals(row, s.battle.stats[1]);
        assertEquals(27, stored.experience[0]);
    }

    // ── The rules they rest on ────────────────────────────────────────

    @Test
    public void damageGrowsWithAttackAndPowerAndFollowsTheElements() {
        GameCore core = battle(0);
        GameState s = core.state;
        roll(core, 0);
        Unit a = unit(core, 0);
        Unit t = enemy(core, 0);
        a.vitals[8] = 20;
        t.vitals[9] = 10;
        t.stats[23] = 0;
        // Earth on fire: attack plus power less half the defence.
        assertEquals(20 + 5 - 5, s.tiles.damage(a, t, 5, 3));
        assertEquals(1, s.tiles.damage(a, t, -40, 3));
        // Water beats fire by a half more; fire on water loses half.
        assertEquals(25 * 3 / 2, s.tiles.damage(a, t, 10, 1));
        t.stats[23] = 1;
        assertEquals(25 / 2, s.tiles.damage(a, t, 10, 0));
        // A defending unit takes half, and so does every member while the hero defends.
        t.stats[23] = 0;
        t.defending = true;
        assertEquals(20 / 2, s.tiles.damage(a, t, 5, 3));
        t = unit(core, 1);
        t.vitals[9] = 10;
        t.stats[23] = 0;
        s.heroDefending = true;
        // The halving reaches this own unit only through the hero's defence flag; the unit's own
        // defending flag is left unset.
        assertEquals(20 / 2, s.tiles.damage(a, t, 5, 3));
    }

    @Test
    public void skillsReachOneEnemyAllEnemiesOrAnOwnUnitAndNeedMpOrMorale() {
        GameCore core = Phone.start();
        Phone.press(core, new int[]{-5});
        GameState s = core.state;
        // The new unit is copied to the front and its old copy at index 3 is removed, so the
        // roster keeps its size with this unit first.
        core.loader.createUnit(s.battle.roster, 46, 5, 4, 1, true, 0);
        s.battle.roster.insertElementAt(s.battle.roster.lastElement(), 0);
        s.battle.roster.removeElementAt(3);
        s.tiles.encounter(1);
        Unit phoenix = unit(core, 0);
        Unit hurt = unit(core, 1);
        hurt.vitals[4] = 5;
        // Morale 90 stays below the 100 that skill 22 needs.
        s.battle.morale = 90;
        passUntil(core, 3);
        // Skills 6 (all enemies), 11 (own unit), 1 (one enemy), 22 (needs morale 100).
        go(core, new int[]{-1, -5});
        assertEquals(4, view(core).entries.size());
        Phone.keys(core, new int[]{-5});
        go(core, new int[]{-1, -5});
        assertEquals(0, core.pollKey());
        assertEquals(4, s.screenMode);
        // MP is set to 3 before the second refused choice; the heal later takes 4 from 20.
        phoenix.vitals[5] = 3;
        Phone.keys(core, new int[]{-5});
        go(core, new int[]{-1, -1, -1, -5});
        assertEquals(0, core.pollKey());
        assertEquals(4, s.screenMode);
        phoenix.vitals[5] = 20;
        go(core, new int[]{-2, -5, -2, -5});
        s.tick();
        // The heal raises the hurt unit from 5 to 15.
        assertEquals(5 + 10, hurt.vitals[4]);
        assertEquals(20 - 4, phoenix.vitals[5]);
        passUntil(core, 3);
        int hp0 = enemy(core, 0).vitals[4];
        int hp1 = enemy(core, 1).vitals[4];
        go(core, new int[]{-1, -5, -1, -5, -5});
        s.tick();
        assertTrue(enemy(core, 0).vitals[4] < hp0);
        assertTrue(enemy(core, 1).vitals[4] < hp1);
        // The all-enemy skill costs 6 more MP and lowers both enemies' HP.
        assertEquals(20 - 4 - 6, phoenix.vitals[5]);
        // The expected 12 is 6 + 6 * 2 / 2.
        assertEquals(6 + 6 * 2 / 2, s.battle.mpCost(3, 6));
    }

    @Test
    public void aReviveNeedsAFallenUnitAndAnUselessItemIsRefused() {
        GameCore core = battle(0);
        GameState s = core.state;
        // A single item 9 is added. With no unit down, its use is refused and its count stays at
        // 1.
        s.battle.changeStock(9, 4, 1);
        Phone.keys(core, new int[]{-5});
        go(core, new int[]{-4, -5, -2, -5});
        assertEquals(0, core.pollKey());
        assertEquals(1, s.battle.stockCount(9));
        Phone.keys(core, new int[]{-5});
        go(core, new int[]{-1, -5, -5});
        assertEquals(0, core.pollKey());
        assertEquals(3, s.battle.stockCount(1));
        // The second refused item leaves the potion stock at 3, and screenMode 9 stays open.
        assertEquals(9, s.screenMode);
        unit(core, 1).vitals[4] = 0;
        go(core, new int[]{-7, -2, -5, -2, -5});
        assertEquals("half its HP back", unit(core, 1).vitals[6] / 2, unit(core, 1).vitals[4]);
        assertEquals(0, s.battle.stockCount(9));
    }

    @Test
    public void captureIsRefusedForABossADownedTargetAWeakBallOrAFullRoster() {
        // In encounter row 9 the ball is refused and the command ring, screenMode 2, stays open.
        GameCore core = battle(9);
        GameState s = core.state;
        s.battle.changeStock(10, 5, 1);
        Phone.keys(core, new int[]{-5});
        go(core, new int[]{-4, -5, -2, -5});
        assertEquals(0, core.pollKey());
        assertEquals(2, s.screenMode);
        core = battle(1);
        s = core.state;
        s.battle.changeStock(10, 5, 1);
        enemy(core, 0).vitals[4] = 0;
        // stats[56] is raised to 40 on the one enemy still standing before the two refusals.
        enemy(core, 1).stats[56] = 40;
        // The down enemy is refused, then the other one for a ball of power 3 below 5.
        Phone.keys(core, new int[]{-5, -5});
        go(core, new int[]{-4, -5, -2, -5, -5, -5, -2, -5});
        assertEquals(0, core.pollKey());
        assertEquals(5, s.screenMode);
        for (int i = 0; i < 4; i++)
            core.loader.createUnit(s.battle.roster, 1, 1, 4, 1, true, 0);
        Phone.keys(core, new int[]{-5});
        go(core, new int[]{-5, -5});
        assertEquals(0, core.pollKey());
        assertEquals(1, s.battle.stockCount(10));
        assertEquals(1 + 1, s.enemyField.roster.size());
    }

    @Test
    public void enemiesStrikeOnTheirTurnsAndAFallenPartyEndsTheBattle() {
        GameCore core = battle(0);
        GameState s = core.state;
        // With the hero at HP 1 and the other unit down, the enemies' turns end the battle and the
        // game returns to the field.
        unit(core, 0).vitals[4] = 1;
        unit(core, 1).vitals[4] = 0;
        passUntil(core, 0);
        assertEquals(GameState.FIELD, s.state);
        assertEquals(1, unit(core, 0).vitals[4]);
        assertEquals(1, unit(core, 1).vitals[4]);
        // After the loss both units are at HP 1 and morale is 90.
        assertEquals(90, s.battle.morale);
    }
}
