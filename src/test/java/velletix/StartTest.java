package velletix;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {

    @Test
    public void midletStartsOnTheTitle() {
        GameScreen screen = Host.screen();
        assertEquals(GameScreen.MODE_TITLE, screen.mode);
    }
}
