/*
 * Each of the five free-play variants is started, played a few keys in, saved with a known score,
 * marked as the saved variant and started again. The test compares the restored board with the one
 * saved: every pile's cards and face-down count, the score, the clock, the cursor and the move
 * count, plus an empty hand and play phase 2. The static Board fields are copied before the second
 * startGame because that call overwrites them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/**
 * The autosave of a game in progress, as ShuffleScreen writes it (saveGame, then the slot marked
 * for the variant) and startGame restores it into a new game of that variant.
 */
public class CardSaveTest {
    @Test
    public void savedGameRestoresPiles() throws Exception {
        Object[] state = Midlet.cards();
        int[] variants = {0, 3, 11, 14, 15};
        for (int v = 0; v < variants.length; v++) {
            Board game = CardGamesTest.start(state, 0, variants[v]);
            // The same keys for every variant move some cards, so the save holds more than a fresh
            // deal.
            int[] keys = {53, 54, 53, 54, 53, 56, 53};
            for (int i = 0; i < keys.length; i++) {
                game.onKey(keys[i], keys[i]);
                CardGamesTest.run(game);
            }
            // A score no deal produces, so the later check of 35 can only pass through the save.
            Board.score = 35;
            GameResources.saveGame(state);
            // start set this to -1 for a fresh deal; marking the current variant makes the next
            // startGame restore instead of deal.
            GameResources.savedGameType = variants[v];
            int[][] piles = new int[Board.piles.length][];
            int[] open = new int[piles.length];
            for (int i = 0; i < piles.length; i++) {
                piles[i] = Board.piles[i].getCards();
                open[i] = Board.piles[i].hiddenCount;
            }
            int elapsed = Board.elapsedTime, cursor = game.cursor, moves = game.progress;

            GameResources.startGame(state);
            Board loaded = (Board) state[12];
            // A distinct Board shows the state came from the save and not from the old object.
            assertNotSame(game, loaded);
            for (int i = 0; i < piles.length; i++) {
                assertArrayEquals(piles[i], Board.piles[i].getCards());
                assertEquals(open[i], Board.piles[i].hiddenCount);
            }
            assertEquals(0, Board.hand.count);
            assertEquals(35, Board.score);
            assertEquals(elapsed, Board.elapsedTime);
            assertEquals(cursor, loaded.cursor);
            assertEquals(moves, loaded.progress);
            assertEquals(2, Board.phase);
        }
    }
}
