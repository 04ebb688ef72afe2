import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import org.junit.Test;

/** Label 16: trial mode is on, and a digit on the main menu that is not the code unlocks nothing. */
public class TrialTest {
    @Test
    public void staysLocked() throws Exception {
        FileWriter jad = new FileWriter("target/trial.jad");
        jad.write("MIDlet-Name: DCShuffle\nMIDlet-Version: 1.0.16\nMIDlet-Vendor: DCShuffle\nMIDlet-1: DCShuffle, , DCShuffle\n"
            + "DCHOC-1: 0\nDCHOC-2: 0\nDCHOC-16: 1\n");
        jad.close();
        Midlet.start("target/trial.jad");
        Midlet.toMainMenu();
        assertTrue(GameScreen.trialMode);
        Midlet.press('1');
        Thread.sleep(500);
        assertFalse(GameScreen.unlocked);
        assertTrue(Midlet.waitScreen(26, 1000));
    }
}
