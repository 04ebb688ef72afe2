import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The five card games as the hub drives them: startGame builds and deals a game, keys go to
 * onKey as handleKey sends them, step runs the flights, challengeMet checks a challenge's goal. Each
 * test sets a fixed board the way the hub restores piles.
 */
public class CardGamesTest {
    private static Object[] state;

    @BeforeClass
    public static void load() throws Exception {
        state = Midlet.cards();
    }

    /** The game the hub starts for a free-play variant (mode 0) or a challenge (mode 1), dealt. */
    static Board start(Object[] state, int mode, int index) {
        GameResources.mode = mode;
        GameResources.currentIndex = GameResources.selectedChallenge = index;
        GameResources.savedGameType = GameResources.savedChallenge = -1;
        GameResources.startGame(state);
        Board game = (Board) state[12];
        run(game);
        return game;
    }

    /** Steps the game until no card flies; the first non-zero result of step, else 0. */
    static int run(Board game) {
        for (int i = 0; i < 400; i++) {
            int r = game.step(50);
            if (r != 0 || !GameResources.hasActors() && Board.phase >= 2) {
                return r;
            }
        }
        return -1;
    }

    /** Sets the board as restorePiles does: rows of {pile, face-down count, cards...}, all other piles empty. */
    static void deal(Board game, int[][] rows) {
        int[] ids = new int[rows.length];
        Pile[] piles = new Pile[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ids[i] = rows[i][0];
            piles[i] = new Pile();
            for (int k = 2; k < rows[i].length; k++) {
                piles[i].addCard(rows[i][k]);
            }
            piles[i].hiddenCount = rows[i][1];
        }
        game.restorePiles(ids, piles);
        game.refresh();
    }

    /** A row for deal: pile, face up, ace to rank to of suit. */
    private static int[] suit(int pile, int suit, int to) {
        int[] row = new int[to + 2];
        row[0] = pile;
        for (int r = 1; r <= to; r++) {
            row[r + 1] = (suit << 4) + r;
        }
        return row;
    }

    private static void keys(Board game, int[] digits) {
        for (int i = 0; i < digits.length; i++) {
            game.onKey(digits[i], digits[i]);
            run(game);
        }
    }

    private static int[] cards(int pile) {
        return Board.piles[pile].getCards();
    }

    /** A six goes on a seven of the other colour, not on one of its own colour; the last king to the foundations wins. */
    @Test
    public void sevenPile() {
        Board game = start(state, 0, 0);
        deal(game, new int[][] {{6, 0, 0x07}, {7, 0, 0x3c, 0x16}, {8, 0, 0x37}});
        game.setCursor(6);
        keys(game, new int[] {54, 53});
        assertTrue(Board.piles[8].locked);
        game.setCursor(8);
        keys(game, new int[] {53});
        assertArrayEquals(new int[] {0x37}, cards(8));
        keys(game, new int[] {52, 53, 52, 53});
        assertArrayEquals(new int[] {0x07, 0x16}, cards(6));
        assertArrayEquals(new int[] {0x3c}, cards(7));

        deal(game, new int[][] {suit(2, 0, 13), suit(3, 1, 13), suit(4, 2, 13), suit(5, 3, 12), {6, 0, 0x3d}});
        game.setCursor(6);
        game.onKey(51, 51);
        assertEquals(3, run(game));
        assertEquals(4, Board.phase);
    }

    /** Fire deals the stock's top card onto an empty cell, not onto a filled one; the 25th card ends the game, won at 200 points. */
    @Test
    public void poker() {
        Board game = start(state, 0, 3);
        int top = Board.piles[0].topCard(), left = Board.piles[0].count;
        keys(game, new int[] {53, 53});
        assertArrayEquals(new int[] {top}, cards(13));
        assertEquals(left - 1, Board.piles[0].count);

        int[][] rows = new int[25][];
        int[] last = {0x06, 0x16, 0x26, 0x36, 0x07};
        for (int c = 0; c < 25; c++) {
            rows[c] = new int[] {c == 12 ? 0 : c + 1, 0, c < 20 ? ((c / 5) << 4) + c % 5 + 1 : last[c - 20]};
        }
        deal(game, rows);
        game.onKey(53, 53);
        assertEquals(3, run(game));
        assertEquals(0x23, Board.piles[13].topCard());
    }

    /** A five goes on any six; a pile not one rank higher and a foundation are locked; the last king to the foundations wins. */
    @Test
    public void fourPile() {
        Board game = start(state, 0, 11);
        deal(game, new int[][] {{1, 0, 0x01}, {5, 0, 0x0c, 0x05}, {6, 0, 0x09}, {7, 0, 0x26}});
        game.setCursor(5);
        keys(game, new int[] {53, 54, 53});
        assertArrayEquals(new int[] {0x26, 0x05}, cards(7));
        keys(game, new int[] {53});
        assertTrue(Board.piles[6].locked);
        assertTrue(Board.piles[1].locked);
        game.setCursor(6);
        keys(game, new int[] {53});
        assertArrayEquals(new int[] {0x09}, cards(6));
        assertArrayEquals(new int[] {0x26, 0x05}, cards(7));

        deal(game, new int[][] {suit(1, 0, 13), suit(2, 1, 13), suit(3, 2, 13), suit(4, 3, 12), {5, 0, 0x3d}});
        game.setCursor(5);
        game.onKey(51, 51);
        assertEquals(3, run(game));
    }

    /** A pile one rank off the waste goes onto it, one further off stays; clearing the last pile (slot 9) wins. */
    @Test(timeout = 60000)
    public void solitaire() {
        Board game = start(state, 0, 14);
        deal(game, new int[][] {{29, 0, 0x05}, {19, 0, 0x06}, {20, 0, 0x09}});
        keys(game, new int[] {50, 53});
        assertArrayEquals(new int[] {0x05, 0x06}, cards(29));
        assertEquals(0, Board.piles[19].count);
        keys(game, new int[] {53});
        assertArrayEquals(new int[] {0x09}, cards(20));
        assertEquals(2, Board.piles[29].count);

        deal(game, new int[][] {{29, 0, 0x05}, {28, 0, 0x04}});
        keys(game, new int[] {54});
        game.onKey(53, 53);
        // Keys while the last card flies find no pile left to stand on.
        game.step(50);
        game.onKey(54, 54);
        game.onKey(56, 56);
        game.onKey(56, 56);
        assertEquals(3, run(game));
    }

    /** The first fire lifts one card; a card pairs with the same rank only, the pile left lifts again; the last pair wins. */
    @Test
    public void freeCell() {
        Board game = start(state, 0, 15);
        keys(game, new int[] {53});
        assertEquals(1, Board.hand.count);
        deal(game, new int[][] {{1, 0, 0x05}, {4, 0, 0x1c, 0x15}, {5, 0, 0x09}, {15, 0, 0x29, 0x0c}});
        game.setCursor(1);
        keys(game, new int[] {53});
        game.setCursor(5);
        keys(game, new int[] {53});
        assertArrayEquals(new int[] {0x09}, cards(5));
        assertEquals(1, Board.hand.count);
        game.setCursor(4);
        keys(game, new int[] {53, 53});
        assertEquals(1, Board.hand.count);
        game.setCursor(15);
        keys(game, new int[] {53});
        assertArrayEquals(new int[] {0x05, 0x15, 0x1c, 0x0c}, cards(17));

        int[] paired = new int[50];
        for (int i = 0; i < 50; i++) {
            paired[i] = ((i & 3) << 4) + i / 4 + 1;
        }
        int[] row = new int[52];
        row[0] = 17;
        System.arraycopy(paired, 0, row, 2, 50);
        deal(game, new int[][] {row, {1, 0, 0x2d}, {2, 0, 0x3d}});
        game.setCursor(1);
        keys(game, new int[] {53});
        game.setCursor(2);
        game.onKey(53, 53);
        assertEquals(3, run(game));
    }

    /** The goal checks of the challenges startGame maps to the five games (0, 8, 9, 25, 21, 28, 6, 31, 7, 23). */
    @Test
    public void challengeGoals() {
        Board game = start(state, 1, 0);
        deal(game, new int[][] {suit(2, 0, 5)});
        assertFalse(game.challengeMet(0));
        deal(game, new int[][] {suit(2, 0, 5), suit(3, 1, 1)});
        assertTrue(game.challengeMet(0));

        game = start(state, 1, 8);
        deal(game, new int[][] {suit(2, 0, 1), suit(3, 1, 1), suit(4, 2, 1), {6, 0, 0x02}});
        assertFalse(game.challengeMet(8));
        game.setCursor(6);
        keys(game, new int[] {53});
        assertTrue(Board.piles[2].locked);
        deal(game, new int[][] {suit(2, 0, 1), suit(3, 1, 1), suit(4, 2, 1), suit(5, 3, 1), {6, 0, 0x02}});
        assertTrue(game.challengeMet(8));
        keys(game, new int[] {53});
        assertFalse(Board.piles[2].locked);

        game = start(state, 1, 9);
        deal(game, new int[][] {{1, 0, 0x01}, {2, 0, 0x11}, {3, 0, 0x21}, {4, 0, 0x31}});
        assertFalse(game.challengeMet(9));
        deal(game, new int[][] {{1, 0, 0x01}, {2, 0, 0x11}, {3, 0, 0x21}, {4, 0, 0x31}, {5, 0, 0x02}});
        assertTrue(game.challengeMet(9));
        assertFalse(game.challengeMet(25));
        game = start(state, 1, 25);
        deal(game, new int[][] {{1, 0, 0x09}, {6, 0, 0x0a}, {11, 0, 0x0b}, {16, 0, 0x0c}, {21, 0, 0x0d}});
        assertFalse(game.challengeMet(25));
        deal(game, new int[][] {{1, 0, 0x01}, {6, 0, 0x0a}, {11, 0, 0x0b}, {16, 0, 0x0c}, {21, 0, 0x0d}});
        assertTrue(game.challengeMet(25));

        for (int c = 21; c <= 28; c += 7) {
            game = start(state, 1, c);
            deal(game, new int[][] {suit(1, 0, 13), suit(2, 1, 13), suit(3, 2, 13), suit(4, 3, 12), {5, 0, 0x3d}});
            assertFalse(game.challengeMet(c));
            deal(game, new int[][] {suit(1, 0, 13), suit(2, 1, 13), suit(3, 2, 13), suit(4, 3, 13)});
            assertTrue(game.challengeMet(c));
        }

        game = start(state, 1, 6);
        deal(game, new int[][] {{29, 0, 0x05}, {19, 0, 0x06}});
        assertFalse(game.challengeMet(6));
        Board.elapsedTime = 90001;
        assertTrue(game.challengeMet(6));
        Board.elapsedTime = 0;
        deal(game, new int[][] {{29, 0, 0x05}});
        assertTrue(game.challengeMet(6));
        game = start(state, 1, 31);
        deal(game, new int[][] {{29, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 0x11, 0x12}});
        assertFalse(game.challengeMet(31));
        deal(game, new int[][] {{29, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 0x11, 0x12, 0x13}});
        assertTrue(game.challengeMet(31));

        game = start(state, 1, 7);
        deal(game, new int[][] {{17, 0, 0x05, 0x15, 0x06, 0x16}});
        assertFalse(game.challengeMet(7));
        deal(game, new int[][] {{17, 0, 0x05, 0x15, 0x25, 0x35}});
        assertTrue(game.challengeMet(7));
        game = start(state, 1, 23);
        int[] from = {1, 5, 7, 9, 11}, to = {4, 6, 8, 10, 14};
        int[][] rows = new int[10][];
        for (int i = 0; i < 5; i++) {
            rows[2 * i] = new int[] {from[i], 0, i + 1};
            rows[2 * i + 1] = new int[] {to[i], 0, 0x10 + i + 1};
        }
        deal(game, rows);
        for (int i = 0; i < 5; i++) {
            assertFalse(game.challengeMet(23));
            game.setCursor(from[i]);
            keys(game, new int[] {53});
            game.setCursor(to[i]);
            keys(game, new int[] {53});
        }
        assertTrue(game.challengeMet(23));
    }
}
