/*
 * Saves a run with the right soft key and continues it after a restart. The test then checks that
 * position, facing, items, event flag 1 and the room's scene come back unchanged. A second test
 * writes a record of characters outside ASCII and reads the same string back.
 */
package velletix;

import org.junit.Test;

import velletix.base.RecordStorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static velletix.Host.*;

public class SaveTest {

    @Test
    public void saveAndQuitThenContinue() throws Exception {
        GameScreen screen = newGame();
        hold(screen, UP, "the mark shows at trigger 2", () -> screen.activeTrigger == 2);
        use(screen, 0);
        assertEquals(15, items(screen)[1]);
        press(screen, DOWN);
        // In the layout storeRun writes, x is two bytes, x / 256 and x % 256. At 140 the low byte
        // is above 127 and negative as a signed Java byte, yet the same x must come back.
        hold(screen, RIGHT, "x of 128 or more", () -> screen.px >= 140);
        int x = screen.px, y = screen.py;

        press(screen, SAVE);
        waitFor("the title's screen 1", () -> screen.mode == GameScreen.MODE_TITLE && screen.screen == 1);
        // More than two bytes means run data follows the two settings bytes.
        assertTrue("a run is stored beside the settings", record().length > 2);

        GameScreen next = continueRun();
        assertEquals(0, next.currentLevelIndex);
        assertEquals(x, next.px);
        assertEquals(y, next.py);
        assertEquals("facing right", 1, next.dir);
        assertEquals(2, next.itemamount);
        assertArrayEquals(new byte[]{0, 15}, new byte[]{items(next)[0], items(next)[1]});
        assertEquals("event 1 is done", 1, next.flags[1]);
        assertEquals("the key is gone from the room", 1, next.levelScenes[0]);
    }

    @Test
    public void aRecordKeepsCharactersOfSeveralBytes() throws Exception {
        screen();
        RecordStorage store = RecordStorage.getInstance();
        RecordStorage.openStore();
        // Each é lies outside ASCII and needs more than one byte in a multi-byte encoding.
        store.writeRecord(1, "\u00e9t\u00e9");
        assertEquals("\u00e9t\u00e9", store.readRecord(1));
        RecordStorage.closeStore();
    }
}
