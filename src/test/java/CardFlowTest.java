import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CardFlowTest {
    /**
     * Free play: the chooser offers the five games that exist; Poker is dealt, played from the
     * keys (a card on a taken cell is refused) to a full grid, its result panel shows score and
     * time, and the score goes to the framework's score screen.
     */
    @Test
    public void playsPokerToItsResult() throws Exception {
        Cards.play(0);
        Cards.await(14);
        ScreenManager chooser = (ScreenManager) Cards.get(Cards.cards(), ShuffleScreen.class, "menuPanel");
        int[] offered = new int[5];
        for (int i = 0; i < 5; i++) {
            Cards.hold(-4);
            offered[i] = chooser.selectedGame;
        }
        assertArrayEquals(new int[] {3, 11, 14, 15, 0}, offered);
        Cards.hold(-4, -5);
        Board game = Cards.inPlay();
        assertEquals(3, game.typeId);
        assertEquals(25, Board.piles[0].count);
        Cards.hold(-5);
        Thread.sleep(600);
        assertEquals(24, Board.piles[0].count);
        Cards.hold(-5);
        Thread.sleep(600);
        assertEquals(24, Board.piles[0].count);
        Cards.hold(-1, -1, -1, -3, -3, -3, -3, -3);
        for (int cell = 0; cell < 25; cell++) {
            if (Board.piles[game.cursor].count == 0) {
                Cards.hold(-5);
                Thread.sleep(400);
            }
            Cards.hold(cell % 5 == 4 ? -2 : cell / 5 % 2 == 0 ? -4 : -3);
        }
        for (int i = 0; i < 100 && GameResources.lastState < 5; i++) {
            Thread.sleep(100);
        }
        Object[] state = Cards.state();
        int score = Board.score;
        assertTrue(Board.elapsedTime > 0);
        assertTrue(((String) state[20]).endsWith(": " + score));
        assertEquals(1, GameResources.counts[3]);
        Cards.hold(-5);
        Thread.sleep(1500);
        Cards.hold(-5);
        if (score > 0) {
            Cards.await(30);
        }
    }
}
