/**
 * A creature: a party member, a stored unit or an enemy.
 */
public class Unit extends Combatant {

    public Unit(GameState game) {
        super(game);
    }

    /** Leaves the roster for storage: its frames go and it drops out of any battle slot. */
    void prepareMove() {
        game.core.releaseFrames(sprite, 2);
        vitals[22] = 0;
        actionTarget = -1;
    }

    /** Comes back from storage: its frames are loaded again and it is fully restored. */
    void clearLoad() {
        game.core.loadFrames(stats[38], sprite, true);
        refreshStats(1, 0);
        vitals[4] = vitals[6];
        vitals[5] = vitals[7];
    }

    void loadFrom(java.io.DataInputStream dis) throws java.io.IOException {
        super.loadFrom(dis);
        game.core.loadFrames(stats[38], sprite, true);
    }
}
