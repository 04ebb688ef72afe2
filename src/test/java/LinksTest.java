/*
 * Runs the variant with the extra links row and records every message the emulator reports, each
 * of which carries the link handed to the platform. The list is opened twice in one run, with a
 * different link picked on each visit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Label 5 (DCShuffle-links.jad): the Play page's last row opens the "more games" list. */
public class LinksTest {
    /** A page for each link; fire hands the shown one to the platform and leaves; twice in a run. */
    @Test
    public void listShowsEachLinkAndFireOpensIt() throws Exception {
        final Vector urls = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable cause) {
                urls.addElement(text);
            }
        });
        Midlet.start("DCShuffle-links.jad");
        Midlet.toMainMenu();
        // Visit 1 picks with one left press and visit 2 with two, so the expected game number is
        // visit + 1.
        for (int visit = 1; visit < 3; visit++) {
            Thread.sleep(300);
            Midlet.press(-5);
            assertTrue(Midlet.waitScreen(9, 3000));
            Thread.sleep(300);
            // Six downs reach the Play page's last row.
            for (int i = 0; i < 6; i++) {
                Midlet.press(-2);
            }
            Midlet.press(-5);
            assertTrue(Midlet.waitScreen(65538, 3000));
            Thread.sleep(300);
            // Four menu items in the list, one per link.
            assertEquals(4, MenuLoader.menuItems.length);
            for (int i = 0; i < visit; i++) {
                Midlet.press(-4);
            }
            Midlet.press(-5);
            assertTrue(Midlet.waitScreen(9, 3000));
            Thread.sleep(300);
            assertTrue(String.valueOf(urls), String.valueOf(urls.lastElement()).endsWith("http://127.0.0.1/more?game=" + (visit + 1)
                + "&aid=APP_ID&clk=0&car=0&lng=107.9"));
            // Going back to the main menu lets the next visit take the same path from the start.
            Midlet.press(-7);
            assertTrue(Midlet.waitScreen(26, 3000));
        }
    }
}
