import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void newGamePutsTheHeroOnTheHomeMap() {
        GameCore core = Phone.start();
        assertEquals(GameState.TITLE, core.state.state);
        Phone.press(core, new int[]{-5});
        assertEquals(GameState.FIELD, core.state.state);
        assertEquals(1, core.state.battleKind);
        assertEquals(2, core.state.battle.roster.size());
    }
}
