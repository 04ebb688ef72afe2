import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class GameMenuFlowTest {
    static int[] cards() {
        int[] all = new int[64];
        for (int i = 0, n = 0; i < Board.piles.length; i++) {
            for (int k = 0; k < Board.piles[i].count; k++) {
                all[n++] = Board.piles[i].cardAt(k);
            }
        }
        return all;
    }

    /**
     * In a game, the menu (which has no soft keys of its own) shows none; its hint row opens the
     * hint pages and play goes on as it was; the option soft key opens the help options and the
     * chosen one takes effect; quitting saves the game, and after the card records are read again
     * the chooser resumes it as it was.
     */
    @Test
    public void hintsOptionsAndAutosave() throws Exception {
        Cards.play(0);
        Cards.await(14);
        Cards.hold(-5);
        Board game = Cards.inPlay();
        Cards.hold(-4, -4);
        Thread.sleep(500);
        int[] dealt = cards();
        Midlet.press(-7);
        Cards.await(0);
        assertEquals(-1, Cards.get(null, GameResources.class, "rightSoftKey"));
        for (int i = 0; i < 4; i++) {
            Midlet.press(-2);
        }
        Midlet.press(-5);
        Cards.await(11);
        assertEquals(1, GameResources.lastState);
        assertNotNull(Cards.state()[13]);
        game = Cards.inPlay();
        assertArrayEquals(dealt, cards());

        Midlet.press(-6);
        Thread.sleep(1500);
        assertEquals(4, GameResources.lastState);
        Cards.hold(-5);
        Thread.sleep(500);
        assertTrue(GameResources.optionActive);

        Cards.gameMenuRow(3);
        Cards.await(26);
        assertEquals(0, GameResources.savedGameType);
        int[] saved = cards();
        GameResources.savedGameType = -1;
        Method load = ShuffleScreen.class.getDeclaredMethod("loadState");
        load.setAccessible(true);
        load.invoke(Cards.cards());
        assertEquals(0, GameResources.savedGameType);
        Midlet.press(-5);
        Cards.await(9);
        Midlet.press(-5);
        Cards.await(14);
        Cards.hold(-5);
        Cards.inPlay();
        assertArrayEquals(saved, cards());
    }
}
