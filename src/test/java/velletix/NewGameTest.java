/*
 * Checks that continue with no stored run starts the same new game as the first menu entry. It
 * also checks that the save key returns to the title's menu, where FIRE starts the game again.
 */
package velletix;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static velletix.Host.*;

public class NewGameTest {

    /**
     * A new game is level 0, with the player on trigger 1's position facing right and item 0 as
     * the only item.
     */
    static void assertNewGame(GameScreen screen) throws Exception {
        waitForGame(screen);
        assertEquals("room 1a", 0, screen.currentLevelIndex);
        int[] spawn = screen.level.findTrigger(1);
        assertEquals(spawn[0], screen.px);
        assertEquals(spawn[1], screen.py);
        assertEquals("facing right", 1, screen.dir);
        assertEquals("only the hand", 1, screen.itemamount);
        assertEquals(0, items(screen)[0]);
    }

    @Test
    public void newGameAndContinueWithNoStoredRun() throws Exception {
        GameScreen screen = screen();
        menu(screen, 2);
        press(screen, FIRE);
        assertNewGame(screen);

        press(screen, SAVE);
        waitFor("the title's menu", () -> screen.mode == GameScreen.MODE_TITLE && screen.screen == 1);
        press(screen, FIRE);
        assertNewGame(screen);
    }
}
