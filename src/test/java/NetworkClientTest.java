/*
 * Exercises NetworkClient against a PartyServer on a free local port: register and login requests,
 * chained calls whose replies come back keyed by path, a refused login, a stale token, a port
 * nobody listens on, and an encode/decode round trip. Each request goes through send, which polls
 * the client's state until it is 2, which post requires before handing back the decoded reply
 * table, or 3, which the no-server case yields. Accounts live in the one server started for the
 * whole class, so each test registers its own name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Requests through NetworkClient to the stand-in PartyServer, as the hub builds them, and the codec. */
public class NetworkClientTest {
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = PartyServer.start(0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Polls at most 100 times 50 ms, about 5 seconds; on timeout the client comes back in whatever
     * state it reached, so callers must check getState themselves.
     */
    private static NetworkClient send(String url, String path, Hashtable params) throws InterruptedException {
        NetworkClient client = new NetworkClient("en");
        client.send(url, path, params);
        for (int i = 0; i < 100 && client.getState() != 2 && client.getState() != 3; i++) {
            Thread.sleep(50);
        }
        return client;
    }

    private static Hashtable post(String path, Hashtable params) throws InterruptedException {
        // Every path is sent under the /0 prefix.
        NetworkClient client = send(base, "/0" + path, params);
        assertEquals(2, client.getState());
        return client.getResponse();
    }

    private static Hashtable header(String token) {
        Hashtable h = new Hashtable();
        h.put("cid", new Integer(1));
        h.put("did", new Integer(2));
        h.put("aid", new Integer(0));
        // A null token leaves tok out, as for register and login, which have none yet.
        if (token != null) {
            h.put("tok", token);
        }
        return h;
    }

    private static Hashtable chain(Hashtable h, String[] paths) {
        // The paths listed under *chain* go with the request, and each one's reply is found in the
        // outer reply under that path, as the first test reads /avatar/createAvatar and
        // /cafe/joinCafe.
        h.put("*chain*", paths);
        h.put("max", new Integer(30));
        return h;
    }

    private static int retc(Hashtable reply) {
        // Throws if the reply has no retc entry; in these tests 0 is success, 1 a refused login
        // and 3 a stale token.
        return ((Integer) reply.get("retc")).intValue();
    }

    private static Hashtable register(String name, String pin) throws InterruptedException {
        Hashtable h = header(null);
        h.put("accountName", name);
        h.put("pin", pin);
        h.put("c", "US");
        h.put("var", Boolean.TRUE);
        return post("/reg/newAccount", h);
    }

    private static Hashtable login(String name, String pin) throws InterruptedException {
        Hashtable h = header(null);
        // Login names the account with un where register uses accountName.
        h.put("un", name);
        h.put("pin", pin);
        h.put("var", Boolean.TRUE);
        return post("/account/login", h);
    }

    @Test
    public void registerLogInAndCreateParty() throws Exception {
        Hashtable reply = register("ann", "4321");
        assertEquals(0, retc(reply));
        assertEquals("ann", reply.get("un"));
        Hashtable props = new Hashtable();
        props.put("gen", new Integer(1));
        props.put("gr", "g");
        Hashtable prof = new Hashtable();
        prof.put("inv", new Vector());
        prof.put("props", props);
        // The registration token authorises a chain posted to /account/login, with prof as the
        // avatar to create.
        Hashtable h = chain(header((String) reply.get("tok")), new String[] {"/misc/getHotChocolate", "/avatar/createAvatar", "/cafe/joinCafe", "/cafe/getTrophyNames"});
        h.put("prof", prof);
        reply = post("/account/login", h);
        assertEquals(0, retc(reply));
        Hashtable created = (Hashtable) ((Hashtable) reply.get("/avatar/createAvatar")).get("prof");
        assertEquals(new Integer(0), ((Hashtable) created.get("props")).get("scr"));
        Hashtable home = (Hashtable) reply.get("/cafe/joinCafe");
        assertEquals("ann", home.get("name"));

        reply = login("ann", "4321");
        assertEquals(0, retc(reply));
        h = chain(header((String) reply.get("tok")), new String[] {"/cafe/createCafe"});
        h.put("name", "Friday club");
        reply = (Hashtable) post("/account/login", h).get("/cafe/createCafe");
        assertEquals(0, retc(reply));
        assertEquals("Friday club", reply.get("name"));
        // The new party gets its own passcode, different from that of the home party joined above.
        assertFalse(home.get("passcode").equals(reply.get("passcode")));
        assertEquals(new Integer(1), ((Hashtable) reply.get("pr")).get("ac"));
        // A party reply lists the other members only.
        assertEquals(0, ((Vector) reply.get("ava")).size());
    }

    @Test
    public void refusedLoginAndReLogin() throws Exception {
        register("bob", "1111");
        Hashtable reply = login("bob", "2222");
        assertEquals(1, retc(reply));
        assertNotNull(reply.get("msg"));
        // A token the server never issued is answered with retc 3.
        reply = post("/account/login", chain(header("stale"), new String[] {"/cafe/getCafe"}));
        assertEquals(3, retc(reply));
    }

    @Test
    public void noServer() throws Exception {
        // Binding port 0 and closing it at once yields a port with no listener, so the request
        // fails and the client ends in state 3.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        assertEquals(3, send("http://127.0.0.1:" + port, "/0/account/login", header(null)).getState());
    }

    @Test
    public void codecKeepsFrameworkRecord() {
        Hashtable props = new Hashtable();
        props.put("gen", new Integer(1));
        props.put("ta", "");
        Hashtable avatar = new Hashtable();
        avatar.put("name", "ann");
        avatar.put("inv", new Vector());
        avatar.put("props", props);
        Hashtable trophies = new Hashtable();
        trophies.put("7", "Title=Description");
        Hashtable board = new Hashtable();
        board.put("rank", new Integer[] {new Integer(1), new Integer(2)});
        Vector party = new Vector();
        party.addElement(avatar);
        Hashtable table = new Hashtable();
        table.put("playerAvatar", avatar);
        table.put("mTrophyNames", trophies);
        table.put("partyAvatars", party);
        table.put("leaderBoards", board);
        table.put("flag", Boolean.FALSE);
        table.put("messages", new String[] {"hi", null, ""});

        // The round trip must keep nested tables, vectors, a Boolean, an Integer array and a
        // String array holding null and an empty string.
        Hashtable copy = NetworkClient.decode(NetworkClient.encode(table));
        assertEquals(avatar, copy.get("playerAvatar"));
        assertEquals(party, copy.get("partyAvatars"));
        assertEquals(trophies, copy.get("mTrophyNames"));
        assertEquals(Boolean.FALSE, copy.get("flag"));
        assertArrayEquals((String[]) table.get("messages"), (String[]) copy.get("messages"));
        assertArrayEquals((Integer[]) board.get("rank"), (Integer[]) ((Hashtable) copy.get("leaderBoards")).get("rank"));
    }
}
