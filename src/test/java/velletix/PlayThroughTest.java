package velletix;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static velletix.Host.*;

/** A new game played through to the ending with keys alone, reaching every event that the flags let happen. */
public class PlayThroughTest {

    /**
     * Facings in the order approach takes them.
     */
    static final int L = 0, R = 1, U = 2, D = 3;
    /**
     * Result codes lie above every message id: ROOM + n is level index n, and CUTSCENE and ENDING
     * stand alone.
     */
    static final int ROOM = 100, CUTSCENE = 200, ENDING = 300;

    // trigger, facing, item, then what follows: the message shown, ROOM + the room entered, a cutscene or the ending
    static final int[][] ROUTE = {
        // 1a
        {9, U, 0, 2}, {8, U, 0, 0}, {3, L, 0, 6}, {8, U, 4, 28}, {2, U, 0, 3}, {8, U, 0, 0}, {7, R, 0, 61},
        {5, R, 0, 1}, {5, D, 0, 1}, {6, R, 0, 1}, {7, R, 15, 4}, {7, R, 0, 62}, {8, U, 0, 5}, {10, U, 0, ROOM + 1},
        // 2a, 2b, back through 1a to 3a
        {7, L, 0, 19}, {3, L, 0, 10}, {4, L, 0, 13}, {5, U, 0, 11}, {7, L, 0, 19}, {6, D, 0, ROOM + 2},
        {2, U, 0, 12}, {3, R, 0, 54}, {4, U, 0, 9}, {1, L, 0, ROOM + 1}, {2, U, 0, ROOM}, {6, R, 0, ROOM + 3},
        {5, U, 0, 17}, {4, U, 0, 14}, {1, U, 0, ROOM},
        // the machine in 2b gives the gear
        {10, U, 0, ROOM + 1}, {6, D, 0, ROOM + 2}, {3, R, 8, 7}, {3, R, 14, 8}, {3, R, 0, 15}, {3, R, 0, 63},
        {1, D, 0, ROOM + 1}, {2, U, 0, ROOM}, {5, R, 0, ROOM + 3},
        // the gate in 3a opens to 4a
        {5, U, 5, 18}, {7, U, 0, ROOM + 4}, {4, L, 0, 58}, {5, R, 0, 32}, {2, U, 0, 21}, {3, R, 0, 29},
        {1, L, 0, ROOM + 3}, {2, L, 0, ROOM + 5},
        // 5a, 5b
        {2, U, 0, 33}, {3, U, 0, 34}, {5, U, 0, 47}, {6, L, 0, 60}, {3, U, 3, ROOM + 6},
        {2, R, 0, 35}, {3, U, 0, 35}, {4, U, 0, 36}, {5, U, 0, 37}, {5, U, 4, 55}, {5, U, 0, 38}, {5, U, 0, 56},
        {5, U, 0, 57}, {4, U, 0, 64}, {1, D, 0, ROOM + 5}, {1, R, 0, ROOM + 3},
        // 4a, then 6a, 7a and 8a before the letter is posted
        {7, U, 0, ROOM + 4}, {4, L, 2, 22}, {4, L, 0, 23}, {4, L, 0, 31}, {4, L, 9, 25}, {1, D, 0, ROOM + 3},
        {3, R, 0, ROOM + 7}, {2, L, 0, 42}, {2, L, 9, 40}, {2, L, 6, 26}, {3, U, 0, 43}, {3, U, 7, 45},
        {2, L, 7, 39}, {2, L, 9, 41}, {3, U, 13, 44}, {3, U, 0, ROOM + 8},
        {2, U, 0, 51}, {3, R, 0, CUTSCENE}, {5, L, 0, CUTSCENE}, {3, R, 0, CUTSCENE}, {5, R, 0, ROOM + 9},
        {4, U, 0, 65}, {2, U, 0, ROOM + 8}, {5, L, 0, CUTSCENE}, {1, L, 0, ROOM + 7}, {1, D, 0, ROOM + 3},
        // the flute for the letter in 2a, the letter posted in 5a
        {1, U, 0, ROOM}, {10, U, 0, ROOM + 1}, {7, L, 11, 20}, {7, L, 0, 52}, {2, U, 0, ROOM},
        {6, R, 0, ROOM + 3}, {2, L, 0, ROOM + 5}, {5, U, 12, 66}, {5, U, 0, 59}, {1, R, 0, ROOM + 3},
        // 8a: the bird, the well and the map
        {3, R, 0, ROOM + 7}, {3, U, 0, ROOM + 8}, {3, R, 0, CUTSCENE}, {5, R, 0, ROOM + 9},
        {4, U, 0, 50}, {3, L, 0, 49}, {3, L, 6, 48}, {3, L, 0, 46}, {6, U, 0, 53}, {6, U, 1, 30}, {6, U, 0, 16},
        {3, L, 0, 49}, {2, U, 0, ROOM + 8}, {5, L, 0, CUTSCENE}, {1, L, 0, ROOM + 7}, {1, D, 0, ROOM + 3},
        // 4a: the pearl traded once, another bought in 6a, then the ending
        {7, U, 0, ROOM + 4}, {4, L, 16, 24}, {4, L, 0, 23}, {4, L, 10, 27}, {4, L, 0, 67}, {1, L, 0, ROOM + 3},
        {3, R, 0, ROOM + 7}, {2, L, 7, 39}, {2, L, 9, 41}, {1, D, 0, ROOM + 3}, {7, U, 0, ROOM + 4},
        {4, L, 16, ENDING}};

    @Test
    public void newGameToTheEnding() throws Exception {
        // Shorter frames speed up the long route. The field is static, so it stays for later tests
        // in this JVM.
        GameScreen.FRAME_DELAY_MS = 25;
        GameScreen screen = newGame();
        for (int k = 0; k < ROUTE.length; k++) {
            int[] step = ROUTE[k];
            String where = "step " + k + " in room " + screen.currentLevelIndex;
            // Item 0 is the hand, so a step with item 0 is a plain use from slot 0.
            approach(screen, step[0], step[1]);
            useItem(screen, step[2]);
            int result = step[3];
            // Only 100..199 are rooms, so a message id must stay below 100.
            if (result >= ROOM && result < CUTSCENE) {
                waitFor(where + ": the next room", () -> screen.currentLevelIndex == result - ROOM && screen.level != null);
                // One more frame, so the next approach starts from the new room's first frame.
                frame(screen);
            } else if (result == CUTSCENE) {
                assertTrue(where, screen.cutscene != null);
                waitFor(where + ": the cutscene ends", () -> screen.cutscene == null);
            } else if (result == ENDING) {
                waitFor("the ending", () -> screen.mode == GameScreen.MODE_TITLE && screen.level != null
                        && screen.level.getName().equals("m2.0"));
            } else {
                assertTrue(where, screen.showMessage);
                assertEquals(where, result, screen.messageId);
                // Key 1 closes the message. Any key would do.
                press(screen, ONE);
            }
        }
    }
}
