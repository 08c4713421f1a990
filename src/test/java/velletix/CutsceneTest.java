/*
 * Tests the ferry cutscenes of one room. A stored run is continued there, and the player walks to
 * triggers 3 and 5 in turn and uses slot 0 at each. Each crossing starts from where the previous
 * cutscene left the player. The last use at trigger 5 leads to level index 9.
 */
package velletix;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static velletix.Host.*;

public class CutsceneTest {

    /**
     * Must be called right after the use, while the cutscene still runs: it checks the scene
     * number, blocks until the cutscene ends, then checks the resting place, the facing and that a
     * 25 by 15 rect at that place passes canMoveTo.
     */
    static void assertCutscene(GameScreen screen, int scene, int x, int y, int facing) {
        assertTrue("the player is hidden", screen.cutscene != null);
        assertEquals(scene, screen.levelScenes[8]);
        waitFor("scene 0 once entry 1 ends", () -> screen.cutscene == null);
        assertEquals(0, screen.levelScenes[8]);
        assertEquals(x, screen.px);
        assertEquals(y, screen.py);
        assertEquals(facing, screen.dir);
        assertTrue("inside the walk rects", screen.level.canMoveTo(new int[]{x, y, 25, 15}, false));
    }

    @Test
    public void theFerryCrossesBothWaysThenTrigger5LeadsTo8a() throws Exception {
        screen();
        // 7a at spawn 1, come from 6a
        storeRun(8, 1, 5, 60, new int[10], new int[]{58}, 0);
        GameScreen screen = continueRun();
        approach(screen, 3, 1);
        use(screen, 0);
        assertCutscene(screen, 2, 170, 70, 1);
        approach(screen, 5, 0);
        use(screen, 0);
        assertCutscene(screen, 3, 110, 90, 0);
        approach(screen, 3, 1);
        use(screen, 0);
        // Only the end of this crossing is awaited before trigger 5 is approached facing right.
        waitFor("the way back", () -> screen.cutscene == null);
        approach(screen, 5, 1);
        use(screen, 0);
        waitFor("room 8a", () -> screen.currentLevelIndex == 9);
    }
}
