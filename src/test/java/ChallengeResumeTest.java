import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeResumeTest {
    /**
     * A challenge quit from its game menu is saved; the grid opened again in the same run starts
     * on the saved challenge's page, and fire resumes it.
     */
    @Test
    public void gridReopenedInTheSameRunResumesTheQuitChallenge() throws Exception {
        Cards.play(1);
        Cards.await(15);
        Cards.hold(-5);
        Board quit = Cards.inPlay();
        Cards.gameMenuRow(3);
        assertTrue(Midlet.waitScreen(9, 5000));
        assertEquals(0, GameResources.savedChallenge);
        Thread.sleep(300);
        Midlet.press(-5);
        Cards.await(15);
        assertEquals(32, MenuCursor.selectedIndex);
        Cards.hold(-5);
        Board resumed = Cards.inPlay();
        assertNotSame(quit, resumed);
        assertEquals(quit.typeId, resumed.typeId);
        assertEquals(0, GameResources.selectedChallenge);
    }
}
