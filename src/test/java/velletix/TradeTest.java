/*
 * Continues a stored run at trigger 7 of level 1, holding item 11 in slot 1, and uses it there.
 * The trade puts item 12 in that slot, shows message 20 and sets flag 90. The room's scene then
 * goes from 3 back to 1 on its own.
 */
package velletix;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static velletix.Host.*;

public class TradeTest {

    @Test
    public void tradeTheFluteForTheLetterIn2a() throws Exception {
        screen();
        // 2a at its trigger 7, facing left, with the battery taken (event 15) and the flute (item 11)
        storeRun(1, 0, 5, 82, new int[]{5, 1}, new int[]{1, 2, 15}, 0, 11);
        GameScreen screen = continueRun();
        waitFor("the mark shows at trigger 7", () -> screen.activeTrigger == 7);
        use(screen, 1);
        assertEquals(12, items(screen)[1]);
        assertEquals("the flute is gone", 2, screen.itemamount);
        assertEquals(20, screen.messageId);
        assertEquals(1, screen.flags[90]);
        assertEquals(3, screen.levelScenes[1]);
        waitFor("scene 1 once the awaited entry ends", () -> screen.levelScenes[1] == 1);
    }
}
