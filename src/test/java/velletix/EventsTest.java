/*
 * Tests the item bar and each kind of event in room 1a of a new game. The player is moved by
 * holding a key until its position or the shown trigger mark reaches a target. The steps run in a
 * fixed order, and each starts from where the previous one left the player and the room. The key
 * picked up first is the item later used at trigger 7. The door at trigger 5 refuses until that
 * use and leads to 3a after it. Each message is closed by the next key press, so the following
 * step sees none.
 */
package velletix;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static velletix.Host.*;

/** The item menu and each kind of event, in room 1a of a new game. */
public class EventsTest {

    @Test
    public void itemMenuAndEventsOfRoom1a() throws Exception {
        GameScreen screen = newGame();

        // pick up: trigger 2, facing up, with the hand
        hold(screen, UP, "the mark shows at trigger 2", () -> screen.activeTrigger == 2);
        press(screen, FIRE);
        assertTrue("fire opens the item bar", screen.menuOpen);
        press(screen, RIGHT);
        // With only the hand in the bar, RIGHT cannot move the cursor past slot 0.
        assertEquals("the cursor stays on the only item", 0, screen.menuCursor);
        press(screen, FIRE);
        assertFalse(screen.menuOpen);
        // Choosing the hand at trigger 2 puts item 15 into slot 1, behind the hand in slot 0.
        assertEquals("the key lands in slot 1", 15, items(screen)[1]);
        assertTrue("and blinks", screen.itemFlash > 0);
        assertTrue(screen.showMessage);
        assertEquals(3, screen.messageId);
        // levelScenes[0] becoming 1 is how this test sees the key removed.
        assertEquals("the key is gone from the room", 1, screen.levelScenes[0]);
        press(screen, DOWN);
        assertFalse("the next key closes the message", screen.showMessage);

        // With two items the cursor now moves to 1, stops there on a second RIGHT and comes back
        // with LEFT.
        press(screen, FIRE);
        press(screen, RIGHT);
        assertEquals(1, screen.menuCursor);
        press(screen, RIGHT);
        assertEquals("the cursor stops at the last item", 1, screen.menuCursor);
        press(screen, LEFT);
        assertEquals(0, screen.menuCursor);
        press(screen, FIRE);
        assertFalse(screen.menuOpen);

        // message: trigger 9, facing up
        hold(screen, RIGHT, "below trigger 9", () -> screen.px >= 100);
        hold(screen, UP, "the mark shows at trigger 9", () -> screen.activeTrigger == 9);
        use(screen, 0);
        assertTrue(screen.showMessage);
        assertEquals(2, screen.messageId);
        press(screen, LEFT);

        // go to, refused: the door at trigger 5 is locked before event 2
        hold(screen, DOWN, "the bottom of the room", () -> screen.py == 82);
        hold(screen, RIGHT, "the mark shows at trigger 5", () -> screen.activeTrigger == 5);
        use(screen, 0);
        assertEquals("the refusal", 1, screen.messageId);
        // The refusal keeps the player in level 0.
        assertEquals(0, screen.currentLevelIndex);
        press(screen, UP);

        // use up: the key at trigger 7, facing right
        hold(screen, UP, "beside trigger 7", () -> screen.py <= 66);
        hold(screen, RIGHT, "the mark shows at trigger 7", () -> screen.activeTrigger == 7);
        // Slot 1 holds the key picked up earlier.
        use(screen, 1);
        assertEquals("the key leaves the bar", 1, screen.itemamount);
        assertEquals(-1, items(screen)[1]);
        assertEquals(4, screen.messageId);
        assertEquals("the door opens", 4, screen.levelScenes[0]);
        // The scene goes from 4 to 5 with no further input once its awaited entry ends.
        waitFor("the open door once the awaited entry ends", () -> screen.levelScenes[0] == 5);
        press(screen, LEFT);

        // go to: trigger 5, facing down, leads to 3a
        hold(screen, DOWN, "the mark shows at trigger 5", () -> screen.activeTrigger == 5);
        use(screen, 0);
        waitFor("room 3a", () -> screen.currentLevelIndex == 3 && screen.level != null);
        // The first two values of the rect that findTrigger returns are the spawn x and y.
        int[] spawn = screen.level.findTrigger(1);
        waitFor("at spawn 1, facing down", () -> screen.px == spawn[0] && screen.py == spawn[1] && screen.dir == 3);
    }
}
