/*
 * Checks that the title opens on screen 0 and moves to the menu by itself. It also checks that
 * pausing and restarting the MIDlet keeps the same GameScreen shown and drawing.
 */
package velletix;

import org.junit.Test;

import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class StartTest {

    @Test
    public void titleShowsScreenZeroThenTheMenuAfterItsDuration() {
        GameScreen screen = Host.screen();
        assertEquals(GameScreen.MODE_TITLE, screen.mode);
        assertEquals(0, screen.screen);
        Host.waitFor("screen 1 follows after the duration", () -> screen.screen == 1);

        gameMIDlet midlet = (gameMIDlet) MIDletBridge.getCurrentMIDlet();
        midlet.pauseApp();
        midlet.startApp();
        int time = screen.screenTime;
        // screenTime rising by more than 2 shows that frames still run after startApp.
        Host.waitFor("the screen paints on", () -> screen.screenTime > time + 2);
        assertSame("resuming keeps the running screen", screen, Host.current());
    }
}
