/*
 * Test helper for the card screens: the screen the running graph shows, keys held for a frame
 * (the card panels read held keys once a frame), the card screen's private state, and the way
 * from the start to the play menu.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

final class Cards {
    static int screen() {
        Object[] game = ((DCShuffle) AppState.instance).game;
        int[] h = (int[]) game[10];
        if (h[0] == -1 || h[1] != -1 || ((boolean[]) game[0])[2]) {
            return -1;
        }
        byte[] d = (byte[]) game[7];
        int p = ((short[]) game[2])[h[0]];
        return (d[p] & 255) << 24 | (d[p + 1] & 255) << 16 | (d[p + 2] & 255) << 8 | d[p + 3] & 255;
    }

    static void await(int id) throws Exception {
        for (int i = 0; i < 300 && screen() != id; i++) {
            Thread.sleep(50);
        }
        assertEquals(id, screen());
        Thread.sleep(300);
    }

    static void hold(int... keys) throws Exception {
        for (int k : keys) {
            DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
            d.keyPressed(k);
            Thread.sleep(100);
            d.keyReleased(k);
            Thread.sleep(150);
        }
    }

    static Object get(Object o, Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static ShuffleScreen cards() throws Exception {
        return (ShuffleScreen) get(AppState.instance, DCShuffle.class, "cards");
    }

    static Object[] state() throws Exception {
        return (Object[]) get(cards(), ShuffleScreen.class, "state");
    }

    /**
     * From the start (or the main menu) through the play menu's row: 0 free play, 1 challenges,
     * 2 statistics.
     */
    static void play(int row) throws Exception {
        Midlet.start();
        for (int i = 0; i < 600 && screen() != 26; i++) {
            if (screen() == 6 || screen() == 5) {
                Midlet.press(-5);
            }
            Thread.sleep(50);
        }
        await(26);
        Midlet.press(-5);
        await(9);
        for (int i = 0; i < row; i++) {
            Midlet.press(-2);
        }
        Midlet.press(-5);
    }

    /** Opens the game menu with its soft key and picks its row that many steps down. */
    static void gameMenuRow(int downs) throws Exception {
        Midlet.press(-7);
        await(0);
        for (int i = 0; i < downs; i++) {
            Midlet.press(-2);
        }
        Midlet.press(-5);
    }

    /**
     * Waits for the game to be in play, turning past the first play's hint page.
     */
    static Board inPlay() throws Exception {
        await(11);
        for (int i = 0; i < 100 && (GameResources.lastState != 2 || Board.phase != 2); i++) {
            if (GameResources.lastState == 1) {
                Midlet.press(-6);
            }
            Thread.sleep(100);
        }
        assertEquals(2, Board.phase);
        return (Board) state()[12];
    }
}
