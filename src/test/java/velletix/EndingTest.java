/*
 * Plays the last event from a stored run and follows everything after it: the final scene, the
 * ending title, the cleared record and the return to the main title. The settings screen is
 * visited first so that FIRE there changes the music setting the record must keep. Because the run
 * is cleared, continuing from the title afterwards starts level 0 with one item, as a new game
 * does.
 */
package velletix;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static velletix.Host.*;

public class EndingTest {

    @Test
    public void thePearlForTheMapEndsTheGame() throws Exception {
        GameScreen title = screen();
        menu(title, 3);
        press(title, FIRE);
        waitFor("settings", () -> title.screen == 15);
        press(title, FIRE);
        // 4a at trigger 4, facing left, the oil can used (45) and the map read (74), holding the pearl
        storeRun(4, 0, 5, 50, new int[]{5, 1, 0, 3, 4}, new int[]{1, 2, 15, 28, 45, 74}, 0, 16, 13, 1);
        GameScreen screen = continueRun();
        waitFor("the mark shows at trigger 4", () -> screen.activeTrigger == 4);
        use(screen, 1);
        assertEquals("the last scene plays", 5, screen.levelScenes[4]);
        // The ending is the title mode with the level named m2.0.
        waitFor("the ending titles once its entry 0 ends", () -> screen.mode == GameScreen.MODE_TITLE
                && screen.level != null && screen.level.getName().equals("m2.0"));
        assertEquals(0, screen.screen);
        int time = screen.screenTime;
        // Waiting for screenTime to change makes sure the ending has drawn a frame before the
        // record is read.
        waitFor("the ending's first frame", () -> screen.screenTime != time);
        // Two bytes alone means only the settings remain and no run follows them.
        assertArrayEquals("the run is cleared, the music setting kept", new byte[]{1, 0}, record());

        press(screen, FIRE);
        // FIRE leaves the ending for the level named m.0, on the menu's screen 1.
        waitFor("a key returns to the main title", () -> screen.level != null && screen.level.getName().equals("m.0"));
        assertEquals(1, screen.screen);
        press(screen, DOWN);
        waitFor("continue", () -> screen.screen == 2);
        press(screen, FIRE);
        waitForGame(screen);
        assertEquals(0, screen.currentLevelIndex);
        assertEquals(1, screen.itemamount);
    }
}
