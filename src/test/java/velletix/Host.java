package velletix;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the MIDlet once per test JVM in MicroEmulator's headless host and drives its screen. */
public class Host {

    static GameScreen screen() {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            Headless.main(new String[]{"--usesystemclassloader", "velletix.gameMIDlet"});
        }
        waitFor("the game screen is shown", () -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameScreen);
        return (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void press(GameScreen screen, int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
    }
}
