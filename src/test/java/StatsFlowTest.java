/*
 * Gives up a card game from its in-game menu, then opens the statistics table and checks that
 * column 11 counts the one game while column 0 stays at zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StatsFlowTest {
    /**
     * Giving a game up from its menu ends it with the result panel; the statistics table then
     * counts it.
     */
    @Test
    public void statisticsCountTheGamesPlayed() throws Exception {
        Cards.play(0);
        Cards.await(14);
        Cards.hold(-4, -4, -5);
        Cards.inPlay();
        Cards.gameMenuRow(6);
        Cards.await(11);
        Thread.sleep(500);
        Cards.hold(-5);
        // Waits up to 5 seconds, 50 times 100 ms, for GameResources.lastState to reach 5 before
        // reading the count.
        for (int i = 0; i < 50 && GameResources.lastState < 5; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, GameResources.counts[11]);
        Cards.hold(-5);
        Thread.sleep(1500);
        Cards.hold(-5);
        Cards.inPlay();
        Cards.gameMenuRow(3);
        Cards.play(2);
        Cards.await(16);
        Object[] table = (Object[]) Cards.get(Cards.cards(), ShuffleScreen.class, "menuState");
        assertTrue(((String[][]) table[3])[0][11].endsWith(" 1"));
        assertTrue(((String[][]) table[3])[0][0].endsWith(" 0"));
    }
}
