/*
 * Drives the title menu of a restarted screen while a run is stored. Any key leaves screen 0, and
 * UP and DOWN wrap between the first and fourth entries. FIRE in the settings screen sets the
 * music setting, which is written at once without losing the stored run and is read back on the
 * next start.
 */
package velletix;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static velletix.Host.*;

public class TitleTest {

    @Test
    public void menuAndMusicSetting() throws Exception {
        screen();
        storeRun(0, 1, 60, 60, new int[0], new int[0], 0, 1);
        GameScreen screen = restart();
        press(screen, LEFT);
        assertEquals("any key leaves screen 0 at once", 1, screen.screen);

        press(screen, UP);
        waitFor("up wraps to exit", () -> screen.screen == 4);
        press(screen, DOWN);
        waitFor("down wraps to new game", () -> screen.screen == 1);
        menu(screen, 3);
        // From entry 3, FIVE opens the settings screen, as FIRE does in EndingTest.
        press(screen, FIVE);
        waitFor("settings show", () -> screen.screen == 15);

        assertEquals(0, screen.settings[0]);
        press(screen, FIRE);
        assertEquals("music is off", 1, screen.settings[0]);
        assertEquals("and stored at once", 1, record()[0]);
        assertTrue("beside the stored run", record().length > 2);
        assertEquals("the settings screen stays", 15, screen.screen);
        press(screen, DOWN);
        // Leaving the settings screen lands on menu entry 3.
        waitFor("another key leads back to the menu", () -> screen.screen == 3);

        assertEquals("the next start reads the setting back", 1, restart().settings[0]);
    }
}
