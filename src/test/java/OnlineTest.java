import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.FileWriter;
import java.util.Vector;
import org.junit.Test;

/** The online party from the main menu, with the stand-in server and label 13 pointing at it. */
public class OnlineTest {
    private static void keys(int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            Midlet.press(codes[i]);
            Thread.sleep(900);
        }
    }

    /** Runs the hub's request machine, as a dialog screen does, until it is done (5) or shows an error (1). */
    private static int run(Object[] s) throws Exception {
        int step;
        while ((step = GameResources.update(s, 50)) != 5 && step != 1) {
            Thread.sleep(20);
        }
        return step;
    }

    @Test
    public void partyFromTheMenu() throws Exception {
        HttpServer server = PartyServer.start(0);
        FileWriter jad = new FileWriter("target/online.jad");
        jad.write("MIDlet-Name: DCShuffle\nMIDlet-Version: 1.0.16\nMIDlet-Vendor: DCShuffle\nMIDlet-1: DCShuffle, , DCShuffle\n"
            + "DCHOC-1: 0\nDCHOC-2: 0\nDCHOC-13: http://127.0.0.1:" + server.getAddress().getPort() + "\n");
        jad.close();
        Midlet.start("target/online.jad");
        Midlet.toMainMenu();
        Object[] s = Midlet.session();
        Thread.sleep(1000);
        // Online (main menu row 9) without an account: the setup menu; its first row registers.
        keys(-2, -2, -2, -2, -2, -2, -5);
        assertTrue(Midlet.waitScreen(16, 3000));
        Midlet.press(-5);
        assertTrue(Midlet.waitScreen(79, 10000));
        assertNotNull(s[9]);
        assertEquals("guest", s[11]);
        // Create a party: one letter is refused, three are taken.
        Thread.sleep(1500);
        keys(-2, -5, '2', -5);
        assertTrue(Midlet.waitScreen(86, 3000));
        keys('2', '3', '4', -5, -5);
        assertTrue(Midlet.waitScreen(79, 10000));
        assertEquals("ADG", s[13]);
        String passcode = (String) s[15];
        // Post a message (the last row): it comes back in the message list.
        keys(-2, -2, -2, -2, -2, -2, -2, -2, -5, '6', '4', -5);
        assertTrue(Midlet.waitScreen(75, 10000));
        assertEquals("guest: MG", ((Vector) s[31]).lastElement());
        // Join by a passcode typed on 201, each repeated digit taken: no party has it, the server says so.
        keys(-7, -1, -1, -1, -1, -1, -1, -5);
        for (int i = 0; i < 4; i++) {
            Midlet.press("1122".charAt(i));
        }
        keys(-5);
        Thread.sleep(2000);
        java.lang.reflect.Field names = Menu.class.getDeclaredField("names");
        names.setAccessible(true);
        assertEquals("No party has the passcode 1122", ((String[]) names.get(s[23]))[0]);
        Midlet.press(-5);
        assertTrue(Midlet.waitScreen(79, 3000));
        // The party menu lies on the room's stage (white), not on what the error screen left drawn.
        assertTrue(Midlet.waitPixel(2, 100, 0xFFFFFF, 3000));

        // Leaderboards after the stats report: the 100 chips of registering and a game's 150.
        GameResources.addTicks(s, 150);
        GameResources.requestRefresh(s);
        assertEquals(5, run(s));
        GameResources.requestSync(s);
        assertEquals(5, run(s));
        assertEquals("1 guest: 250 \\n", GameResources.buildRankText(s, 0));
        assertEquals("Trophy 21715", new Achievement(21715).getName());
        // A wrong PIN is refused with the server's message.
        GameResources.requestLogin(s, "guest", "0");
        assertEquals(1, run(s));
        assertEquals("Wrong name or PIN", ((String[]) names.get(s[23]))[0]);
        // A second account joins the party by its passcode and reads the first one's message.
        GameResources.resetPartial(s);
        GameResources.requestNewAccount(s, "bob");
        assertEquals(5, run(s));
        GameResources.requestJoinParty(s, passcode);
        assertEquals(5, run(s));
        assertEquals("ADG", s[13]);
        assertEquals("guest: MG", ((Vector) s[31]).firstElement());
        // With the server stopped: the error screen, then the offline party.
        server.stop(0);
        GameResources.requestRefresh(s);
        assertEquals(1, run(s));
        assertEquals(2, ((Menu) s[23]).type);
        GameResources.reset(s, false);
        assertEquals(Tuning.avatarNames.length, GameResources.getPartyCount(s));
        // Reset all data forgets the party.
        GameResources.resetPartial(s);
        assertEquals(0, GameResources.getPartyCount(s));
    }
}
