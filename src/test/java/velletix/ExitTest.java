/*
 * Chooses the fourth title menu entry and passes once the host's current MIDlet is no longer the
 * game's.
 */
package velletix;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static velletix.Host.*;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() {
        GameScreen screen = screen();
        menu(screen, 4);
        press(screen, FIRE);
        waitFor("the host takes back the display", () -> !(MIDletBridge.getCurrentMIDlet() instanceof gameMIDlet));
    }
}
