/*
 * Walks right in room 1a of a new game until the walk rect stops the player, noting each new px.
 * It checks that every step is a positive multiple of 4, the final x and the camera at the edge.
 * It then walks back to see the camera follow and the idle animation start.
 */
package velletix;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static velletix.Host.*;

public class WalkTest {

    @Test
    public void walkingStaysInTheWalkRectsAndTheCameraFollows() throws Exception {
        GameScreen screen = newGame();
        int startX = screen.px;
        List<Integer> seen = new ArrayList<>();
        // the walk rect of 1a ends at x = 195: the box (25 wide) stops at the last step that fits
        int lastX = startX + (195 - 25 - startX) / 4 * 4;
        hold(screen, RIGHT, "the player reaches the wall", () -> {
            // Only changed values are kept, so each difference is between two positions the player
            // actually took.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != screen.px) {
                seen.add(screen.px);
            }
            return screen.px == lastX;
        });
        push(screen, RIGHT);
        for (int k = 1; k < seen.size(); k++) {
            int step = seen.get(k) - seen.get(k - 1);
            assertTrue("steps of 4 px: " + seen, step > 0 && step % 4 == 0);
        }
        assertEquals("no further than the walk rect", lastX, screen.px);
        // At the level's right edge the camera stops at 72 instead of following px.
        assertEquals("the camera stops at the level's edge", 72, GameScreen.cameraX);

        hold(screen, LEFT, "back to the middle", () -> screen.px <= 100);
        // While following, the camera keeps the player 50 px from its left edge.
        waitFor("the camera follows", () -> GameScreen.cameraX == screen.px - 50);
        assertEquals("standing, facing left", 0, screen.dir);
        // dir 8 still reads as facing left under dir % 4, as approach checks it.
        waitFor("the idle animation starts after a while", () -> screen.dir == 8);
    }
}
