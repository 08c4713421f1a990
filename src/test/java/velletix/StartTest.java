package velletix;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {

    @Test
    public void titleShowsScreenZeroThenTheMenuAfterItsDuration() {
        GameScreen screen = Host.screen();
        assertEquals(GameScreen.MODE_TITLE, screen.mode);
        assertEquals(0, screen.screen);
        Host.waitFor("screen 1 follows after the duration", () -> screen.screen == 1);
    }
}
