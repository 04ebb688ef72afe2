/*
 * Stand-in for the game's online server, which is not part of this project: a plain HTTP server on
 * 127.0.0.1 that keeps accounts, parties (with the members' avatar profiles, which carry their
 * posted messages) and leaderboards in memory, and answers every path of GameResources.urlPaths.
 * Requests are POST <base>/<aid><path>, and request and reply bodies are NetworkClient.encode of a
 * Hashtable. A request with "*chain*" (a String[] of paths) gets {retc:0, <path>: reply, ...},
 * the paths answered in the listed order. Replies carry retc (0 ok, 1 refused, 3 unknown token:
 * log in again, 11 stats already reported) and msg. Its own rules: a taken account name gets a
 * number appended, a join without a passcode goes to the account's home party, a party reply lists
 * the other members' avatars, a party's level rises every ten reported games, an avatar's "scr"
 * is the chips it reported, its trophy names are its own texts for the framework's two
 * achievements (no images of their own), and it has no hot link to offer.
 * Start: java -cp target/classes PartyServer [port] (default 8765), and set DCHOC-13 in the JAD to
 * http://127.0.0.1:<port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Every request runs through the synchronized handle, so calls reach the account, token, party and
 * board maps one at a time: the body is decoded, the path after the first URI segment is routed by
 * answer, and a body that fails to decode gets status 400 with no reply. A client must first call
 * /reg/newAccount or /account/login, the only paths served without a token, and keep the returned
 * token; a new login drops the account's earlier tokens and resets its report counter, so the next
 * /stats/reportStats is accepted for any ucnt above zero. A chained request with an unknown token
 * is refused as a whole with retc 3 before any listed path runs. /avatar/createAvatar stores the
 * profile that getAvatar, updateAvatar and the party replies copy from, so it comes before them,
 * and updateAvatar merges only the keys under prof.change. A leaderboard exists only once a report
 * names it, keeps the first column key it was reported with, and is listed in name order with gid
 * as its position in that list.
 */
public final class PartyServer implements HttpHandler {
    private static final class Account {
        String name;
        String pin;
        Hashtable profile;
        Party party;
        Party home;
        int chips;
        int lastUcnt;
    }

    private static final class Party {
        int id;
        String name;
        String passcode;
        int score;
        int games;
        final List<Account> members = new ArrayList<Account>();
    }

    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, Account> tokens = new HashMap<String, Account>();
    private final Map<String, Party> parties = new HashMap<String, Party>();
    /** Board name to {column name, user name to summed score}. */
    private final Map<String, Object[]> boards = new TreeMap<String, Object[]>();
    private final Random random = new Random();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("PartyServer on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Port 0 takes a free port. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new PartyServer());
        server.start();
        return server;
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0;) {
            body.write(buf, 0, n);
        }
        Hashtable request = NetworkClient.decode(body.toByteArray());
        String uri = exchange.getRequestURI().getPath();
        byte[] reply = request == null ? null : NetworkClient.encode(answer(uri.substring(uri.indexOf('/', 1)), request));
        if (reply == null) {
            exchange.sendResponseHeaders(400, -1);
        } else {
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
        }
        exchange.close();
    }

    private Hashtable answer(String path, Hashtable request) {
        Account account = tokens.get(request.get("tok"));
        Object chain = request.get("*chain*");
        if (chain == null) {
            return answer(path, request, account);
        }
        if (account == null) {
            return error(3, "Please log in again");
        }
        Hashtable reply = ok();
        String[] paths = (String[]) chain;
        for (int i = 0; i < paths.length; i++) {
            reply.put(paths[i], answer(paths[i], request, account));
        }
        return reply;
    }

    private Hashtable answer(String path, Hashtable request, Account account) {
        if (path.equals("/reg/newAccount")) {
            return newAccount((String) request.get("accountName"), (String) request.get("pin"));
        }
        if (path.equals("/account/login")) {
            return login((String) request.get("un"), (String) request.get("pin"));
        }
        if (account == null) {
            return error(3, "Please log in again");
        }
        Hashtable reply = ok();
        if (path.equals("/cafe/createCafe")) {
            return join(account, newParty((String) request.get("name")), request);
        } else if (path.equals("/cafe/joinCafe")) {
            String passcode = (String) request.get("passcode");
            if (passcode == null) {
                return join(account, home(account), request);
            }
            Party party = parties.get(passcode);
            return party == null ? error(1, "No party has the passcode " + passcode) : join(account, party, request);
        } else if (path.equals("/cafe/getCafe")) {
            return join(account, account.party != null ? account.party : home(account), request);
        } else if (path.equals("/avatar/createAvatar")) {
            account.profile = (Hashtable) request.get("prof");
            reply.put("prof", profile(account));
            reply.put("name", account.name);
        } else if (path.equals("/avatar/updateAvatar")) {
            Hashtable change = (Hashtable) ((Hashtable) request.get("prof")).get("change");
            for (Enumeration e = change.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                account.profile.put(key, change.get(key));
            }
        } else if (path.equals("/avatar/getAvatar")) {
            reply.put("prof", profile(account));
        } else if (path.equals("/stats/reportStats")) {
            return report(account, request);
        } else if (path.equals("/stats/getLeaderBoardList")) {
            Vector list = new Vector();
            for (String name : boards.keySet()) {
                Hashtable board = new Hashtable();
                board.put("nm", name);
                board.put("tl", name);
                board.put("gid", new Integer(list.size()));
                list.addElement(board);
            }
            reply.put("lb", list);
        } else if (path.equals("/stats/getLeaderBoard")) {
            return leaderBoards(account, request);
        } else if (path.equals("/cafe/getTrophyNames")) {
            Vector trophies = new Vector();
            for (int tag = 21715; tag <= 21716; tag++) {
                Hashtable trophy = new Hashtable();
                trophy.put("tag", new Integer(tag));
                trophy.put("name", "Trophy " + tag + "=Named by the party server");
                trophy.put("desc", "-1");
                trophies.addElement(trophy);
            }
            reply.put("tro", trophies);
        } else if (path.equals("/misc/getHotChocolate")) {
            putHotLink(reply);
        } else {
            return error(1, "Unknown request " + path);
        }
        return reply;
    }

    private Hashtable newAccount(String name, String pin) {
        Account account = new Account();
        account.name = name;
        for (int i = 2; accounts.containsKey(account.name); i++) {
            account.name = name + i;
        }
        account.pin = pin;
        accounts.put(account.name, account);
        Hashtable reply = ok();
        reply.put("tok", newToken(account));
        reply.put("un", account.name);
        return reply;
    }

    private Hashtable login(String name, String pin) {
        Account account = accounts.get(name);
        if (account == null || !account.pin.equals(pin)) {
            return error(1, "Wrong name or PIN");
        }
        tokens.values().remove(account);
        account.lastUcnt = 0;
        Hashtable reply = ok();
        reply.put("tok", newToken(account));
        return reply;
    }

    private String newToken(Account account) {
        String token = Long.toHexString(random.nextLong());
        tokens.put(token, account);
        return token;
    }

    private Party newParty(String name) {
        Party party = new Party();
        party.id = parties.size() + 1;
        party.name = name;
        do {
            party.passcode = Integer.toString(100000 + random.nextInt(900000));
        } while (parties.containsKey(party.passcode));
        parties.put(party.passcode, party);
        return party;
    }

    private Party home(Account account) {
        if (account.home == null) {
            account.home = newParty(account.name);
        }
        return account.home;
    }

    /** Moves the account into the party and answers with the party, at most "max" avatars of the others. */
    private Hashtable join(Account account, Party party, Hashtable request) {
        if (account.party != party) {
            if (account.party != null) {
                account.party.members.remove(account);
            }
            party.members.add(account);
            account.party = party;
        }
        Hashtable properties = new Hashtable();
        properties.put("sc", new Integer(party.score));
        properties.put("le", new Integer(1 + party.games / 10));
        properties.put("nt", new Integer(party.games));
        properties.put("ac", new Integer(party.members.size()));
        Vector avatars = new Vector();
        int max = ((Integer) request.get("max")).intValue();
        for (int i = 0; i < party.members.size() && avatars.size() < max; i++) {
            Account member = party.members.get(i);
            if (member != account && member.profile != null) {
                Hashtable avatar = profile(member);
                avatar.put("name", member.name);
                avatars.addElement(avatar);
            }
        }
        Hashtable reply = ok();
        reply.put("cafeid", new Integer(party.id));
        reply.put("passcode", party.passcode);
        reply.put("name", party.name);
        reply.put("pr", properties);
        reply.put("ava", avatars);
        return reply;
    }

    /** A copy of the stored profile, its props with "scr" set to the chips the account reported. */
    private static Hashtable profile(Account account) {
        Hashtable profile = new Hashtable();
        for (Enumeration e = account.profile.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            profile.put(key, account.profile.get(key));
        }
        Hashtable props = new Hashtable();
        Hashtable stored = (Hashtable) account.profile.get("props");
        for (Enumeration e = stored.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            props.put(key, stored.get(key));
        }
        props.put("scr", new Integer(account.chips));
        profile.put("props", props);
        return profile;
    }

    /** Adds each reported column value to the user's score on its board; ucnt must rise. */
    private Hashtable report(Account account, Hashtable request) {
        int ucnt = ((Integer) request.get("ucnt")).intValue();
        if (ucnt <= account.lastUcnt) {
            return error(11, "These results were already reported");
        }
        account.lastUcnt = ucnt;
        int chips = ((Integer) request.get("chips")).intValue();
        account.chips += chips;
        if (account.party != null) {
            account.party.score += chips;
            account.party.games += ((Integer) request.get("ngame")).intValue();
        }
        Hashtable data = (Hashtable) request.get("data");
        for (Enumeration e = data.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            Vector columns = (Vector) ((Hashtable) data.get(name)).get("table");
            for (int i = 0; i < columns.size(); i++) {
                Hashtable column = (Hashtable) columns.elementAt(i);
                for (Enumeration c = column.keys(); c.hasMoreElements();) {
                    String key = (String) c.nextElement();
                    Integer[] values = (Integer[]) column.get(key);
                    Object[] board = boards.get(name);
                    if (board == null) {
                        board = new Object[] {key, new HashMap<String, Integer>()};
                        boards.put(name, board);
                    }
                    Map<String, Integer> scores = (Map<String, Integer>) board[1];
                    int sum = scores.containsKey(account.name) ? scores.get(account.name).intValue() : 0;
                    for (int v = 0; v < values.length; v++) {
                        sum += values[v].intValue();
                    }
                    scores.put(account.name, new Integer(sum));
                }
            }
        }
        return ok();
    }

    /** Each asked board: the top "maxtop" rows and "maxadj" rows on each side of the user. */
    private Hashtable leaderBoards(Account account, Hashtable request) {
        int top = ((Integer) request.get("maxtop")).intValue();
        int around = ((Integer) request.get("maxadj")).intValue();
        Hashtable tables = new Hashtable();
        String[] names = ((String) request.get("table")).split(",");
        for (int b = 0; b < names.length; b++) {
            Object[] board = boards.get(names[b]);
            if (board == null) {
                continue;
            }
            final Map<String, Integer> scores = (Map<String, Integer>) board[1];
            List<String> users = new ArrayList<String>(scores.keySet());
            java.util.Collections.sort(users, new java.util.Comparator<String>() {
                public int compare(String a, String b) {
                    int d = scores.get(b).intValue() - scores.get(a).intValue();
                    return d != 0 ? d : a.compareTo(b);
                }
            });
            int own = users.indexOf(account.name);
            List<Integer> rows = new ArrayList<Integer>();
            for (int i = 0; i < users.size(); i++) {
                if (i < top || own >= 0 && Math.abs(i - own) <= around) {
                    rows.add(new Integer(i));
                }
            }
            Integer[] ranks = new Integer[rows.size()];
            String[] userNames = new String[rows.size()];
            Integer[] values = new Integer[rows.size()];
            for (int r = 0; r < ranks.length; r++) {
                int i = rows.get(r).intValue();
                ranks[r] = new Integer(i + 1);
                userNames[r] = users.get(i);
                values[r] = scores.get(users.get(i));
            }
            Vector columns = new Vector();
            columns.addElement(column("rank", ranks));
            columns.addElement(column("user", userNames));
            columns.addElement(column((String) board[0], values));
            Hashtable table = new Hashtable();
            table.put("userrank", new Integer(own + 1));
            table.put("table", columns);
            table.put("rows", new Integer(ranks.length));
            table.put("cols", new Integer(columns.size()));
            tables.put(names[b], table);
        }
        Hashtable reply = ok();
        reply.put("tables", tables);
        putHotLink(reply);
        return reply;
    }

    private static Hashtable column(String key, Object values) {
        Hashtable column = new Hashtable();
        column.put(key, values);
        return column;
    }

    private static void putHotLink(Hashtable reply) {
        reply.put("hotc", "");
        reply.put("hclabel", "");
        reply.put("hclink", "");
    }

    private static Hashtable ok() {
        Hashtable reply = new Hashtable();
        reply.put("retc", new Integer(0));
        return reply;
    }

    private static Hashtable error(int retc, String msg) {
        Hashtable reply = new Hashtable();
        reply.put("retc", new Integer(retc));
        reply.put("msg", msg);
        return reply;
    }
}
