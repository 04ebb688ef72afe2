/*
 * Drives the framework's own screens through key presses on one running emulator, reading the
 * shown screen id from the framework graph's state arrays. The tests share that emulator and run
 * in name order, so each starts where the one before it left off. Test b's back presses are
 * checked by the next open's wait for screen 26, bb's play round, options persistence, data reset
 * and exit follow, and bb sorts between b_ and c_ for that reason.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The framework's screens from the start, through the keys, as a new user reaches them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrameworkTest {
    /** The screen id the framework graph shows, -1 while it changes. */
    private static int screen() {
        // The id is read as four big-endian bytes in the graph's byte data, at the offset the
        // short table gives for the current node. For example, bytes 0, 0, 0, 26 give 26.
        Object[] game = AppState.instance.game;
        int[] h = (int[]) game[10];
        // A card screen in slot 16, a pending or changing node, or the raised flag all count as no
        // framework screen.
        if (game[16] instanceof ShuffleScreen || h[0] == -1 || h[1] != -1 || ((boolean[]) game[0])[2]) {
            return -1;
        }
        byte[] d = (byte[]) game[7];
        int p = ((short[]) game[2])[h[0]];
        return (d[p] & 255) << 24 | (d[p + 1] & 255) << 16 | (d[p + 2] & 255) << 8 | d[p + 3] & 255;
    }

    private static void await(int id) throws Exception {
        // The wait polls for up to about 10 s, 200 times at 50 ms, and then asserts so that a
        // timeout reports the screen actually shown.
        for (int i = 0; i < 200 && screen() != id; i++) {
            Thread.sleep(50);
        }
        assertEquals(id, screen());
    }

    /** Picks the main menu's entry downs below its first one and waits for its screen. */
    private static void open(int downs, int id) throws Exception {
        await(26);
        Thread.sleep(200);
        // The eight up presses bring the cursor back to the first entry, whatever row was left
        // selected, so downs counts from there.
        for (int i = 0; i < 8; i++) {
            Midlet.press(-1);
        }
        for (int i = 0; i < downs; i++) {
            Midlet.press(-2);
        }
        Midlet.press(-5);
        await(id);
        // The screen shows in the frame that puts its soft keys up; a key read between the two is lost.
        Thread.sleep(200);
    }

    @Test
    public void a_startReachesMainMenu() throws Exception {
        Midlet.start();
        // Screens 6 and 5 are passed with fire until 26 shows.
        for (int i = 0; i < 200 && screen() != 26; i++) {
            if (screen() == 6 || screen() == 5) {
                Midlet.press(-5);
            }
            Thread.sleep(50);
        }
        await(26);
    }

    @Test
    public void b_eachEntryOpensItsPageAndBackReturns() throws Exception {
        // The page ids are in main menu order, entry i opening pages[i].
        int[] pages = { 9, 87, 2, 29, 1, 69, 16 };
        for (int i = 0; i < pages.length; i++) {
            open(i, pages[i]);
            Midlet.press(-7);
        }
    }

    /** A play round returns to the main menu with the history emptied, not three entries deeper. */
    @Test
    public void bb_playRoundLeavesNoHistory() throws Exception {
        open(0, 9);
        Midlet.press(-5);
        // The card screen takes over slot 16 once play starts; the 1500 ms lets it settle before
        // the back key.
        for (int i = 0; i < 100 && !(AppState.instance.game[16] instanceof ShuffleScreen); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(1500);
        Midlet.press(-7);
        await(26);
        assertEquals(0, ((int[]) AppState.instance.game[10])[6]);
    }

    @Test
    public void c_optionsSurviveRestart() throws Exception {
        open(2, 2);
        int volume = GameResources.getVolume();
        Midlet.press(-3);
        Midlet.press(-2);
        Midlet.press(-5);
        await(7);
        Midlet.press(-2);
        Midlet.press(-5);
        await(2);
        Midlet.press(-7);
        await(26);
        // Byte 0 holds the locale index and byte 1 the volume, which here is one step below the
        // volume read at the start.
        byte[] settings = GameResources.loadRecordStore("settings");
        assertEquals(1, settings[0]);
        assertEquals(volume - 1, settings[1]);
        // The in-memory values are cleared so that only a new GameScreen reading the stored
        // settings can bring back the asserted ones.
        GameResources.setVolume(0);
        ((DCShuffle) AppState.instance).setLanguage(0);
        new GameScreen((DCShuffle) AppState.instance, new Object[3][], new Style[2]);
        assertEquals(volume - 1, GameResources.getVolume());
        assertEquals(1, GameResources.getLocaleIndex());
    }

    @Test
    public void d_resetAllDataClearsRecords() throws Exception {
        GameResources.saveRecord("FRAMEWORKDATA", new byte[] { 1 }, 1);
        GameResources.wins[0] = 7;
        open(2, 2);
        Midlet.press(-2);
        Midlet.press(-2);
        Midlet.press(-5);
        await(80);
        Midlet.press(-5);
        await(5);
        assertNull(GameResources.loadRecordStore("FRAMEWORKDATA"));
        assertEquals(0, GameResources.wins[0]);
        // Dismisses screen 5 as the start does, so the next test finds the main menu.
        Midlet.press(-5);
    }

    @Test
    public void e_exitEndsMidlet() throws Exception {
        // While exit is pending, the main menu stays shown, so the entry below the seven pages is
        // awaited as 26.
        open(7, 26);
        for (int i = 0; i < 40 && !AppState.instance.exitRequested; i++) {
            Thread.sleep(50);
        }
        assertTrue(AppState.instance.exitRequested);
    }
}
