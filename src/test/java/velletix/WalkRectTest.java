/*
 * Starts stored runs at the edge of the last walk rect of levels 3 and 9, with and without the
 * event flag that changes it. push holds the key until the walk animation loops twice, so an
 * unchanged py afterwards means the way is shut. hold instead passes only once py crosses the
 * edge.
 */
package velletix;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static velletix.Host.*;

/** The last walk rect of 3a opens with event 28; the last of 8a closes with event 93. */
public class WalkRectTest {

    @Test
    public void walkRectsThatDependOnTheStory() throws Exception {
        screen();
        storeRun(3, 2, 80, 40, new int[10], new int[]{1, 2}, 0);
        GameScreen screen = continueRun();
        push(screen, UP);
        assertEquals("the gate of 3a is shut before event 28", 40, screen.py);

        storeRun(3, 2, 80, 40, new int[10], new int[]{1, 2, 28}, 0);
        GameScreen opened = continueRun();
        hold(opened, UP, "through the gate after event 28", () -> opened.py < 40);

        storeRun(9, 3, 80, 85, new int[10], new int[0], 0);
        GameScreen before = continueRun();
        hold(before, DOWN, "into the last walk rect of 8a before event 93", () -> before.py > 85);

        // Level 9's scene is stored as 1 together with flag 93.
        storeRun(9, 3, 80, 85, new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, new int[]{93}, 0);
        GameScreen after = continueRun();
        push(after, DOWN);
        assertEquals("out of reach once event 93 is done", 85, after.py);
    }
}
