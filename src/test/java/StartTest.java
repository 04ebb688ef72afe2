import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    /**
     * The MIDlet starts and the canvas paints the start-up loading bar in the middle of the
     * screen.
     */
    @Test
    public void paintsLoadingScreen() throws Exception {
        Midlet.start();
        assertTrue(Midlet.waitPixel(120, 160, 0xFC3854, 10000));
    }
}
