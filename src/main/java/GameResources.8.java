import com.nokia.mid.ui.FullCanvas;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameResources extends FullCanvas implements PlayerListener {
    private static Hashtable copyTable(Hashtable t) {
        Hashtable newTable = new Hashtable();
        Enumeration keys = t.keys();
        while (keys.hasMoreElements()) {
            Object obj = keys.nextElement();
            newTable.put(obj, t.get(obj));
        }
        return newTable;
    }

    public static void initSession(Object[] data, GameScreen h) {
        data[0] = new boolean[3];
        data[21] = new int[12];
        data[32] = new long[1];
        data[17] = "";
        ((int[]) data[21])[6] = 1;
        ((int[]) data[21])[7] = 0;
        data[2] = new String[16][2];
        data[24] = h;
        int e = Integer.parseInt(getString(2));
        ((int[]) data[21])[0] = e;
        int gid = Integer.parseInt(getString(1));
        ((int[]) data[21])[1] = gid;
        int aid = Integer.parseInt("0");
        ((int[]) data[21])[2] = aid;
        data[10] = getString(13);
        if (data[10] == null) {
            data[10] = "http://lobby.example";
        }
        data[6] = ((MIDlet) AppState.instance).getAppProperty("MIDlet-Version");
        data[7] = ((MIDlet) AppState.instance).getAppProperty("MIDlet-CountryCode");
        if (((String) data[7]) == null) {
            data[7] = System.getProperty("microedition-locale");
            if (((String) data[7]) == null) {
                data[7] = "US";
            }
        }
        data[2] = new String[16][2];
        for (int i = 0; i < ((String[][]) data[2]).length; i++) {
            for (int j = 0; j < 2; j++) {
                ((String[][]) data[2])[i][j] = "";
            }
        }
        hotCode = readString(2);
        ((boolean[]) data[0])[0] = true;
        chooseLocale(data);
    }

    private static void chooseLocale(Object[] data) {
        data[8] = languageCodes[languageIndex];
        if (((String) data[8]).equals("xx")) {
            data[8] = "en";
        } else {
            data[8] = languageCodes[languageIndex];
        }
    }

    public static int getIntEntry(int key) {
        if (cacheB != null) {
            String s = (String) cacheB.get(Integer.toString(key));
            if (s == null) {
                return -1;
            }
            return Integer.parseInt(s);
        }
        return -1;
    }

    public static String getEntryName(int key) {
        String keyx = "";
        if (cacheA != null) {
            keyx = (String) cacheA.get(Integer.toString(key));
            if (keyx != null) {
                int pos = keyx.indexOf("=");
                if (pos > 0) {
                    keyx = keyx.substring(0, pos);
                }
            } else {
                keyx = "";
            }
        }
        return keyx;
    }

    public static String[] getEntryNames() {
        if (cacheA == null) {
            return null;
        }
        java.util.Enumeration vals = cacheA.elements();
        String[] keys = new String[cacheA.size()];
        int i = 0;
        while (vals.hasMoreElements()) {
            String str = (String) vals.nextElement();
            int pos = str.indexOf("=");
            if (pos != -1) {
                keys[i] = str.substring(0, pos);
            } else {
                keys[i] = str;
            }
            ++i;
        }
        return keys;
    }

    public static String getEntryValue(int key) {
        String keyx = "";
        if (cacheA != null) {
            keyx = (String) cacheA.get(Integer.toString(key));
            if (keyx != null) {
                int pos = keyx.indexOf("=");
                if (pos > 0) {
                    keyx = keyx.substring(pos + 1, keyx.length());
                }
            } else {
                keyx = "";
            }
        }
        return keyx;
    }

    private static void handleListResponse(Object[] data, Hashtable reply) {
        try {
            int e = ((Integer) reply.get("retc")).intValue();
            if (e != 0) {
                String errMsg = (String) reply.get("msg");
                showErrorScreen(data, (String) localizedStrings[18], errMsg);
            } else {
                Vector tmp = (Vector) reply.get("lb");
                data[4] = new Hashtable();
                data[30] = new Vector();
                for (int i = 0; i < tmp.size(); ++i) {
                    Hashtable t = (Hashtable) tmp.elementAt(i);
                    String key = (String) t.get("nm");
                    Hashtable value = new Hashtable();
                    value.put("description", t.get("tl"));
                    value.put("groupId", t.get("gid"));
                    ((Hashtable) data[4]).put(key, value);
                    ((Vector) data[30]).addElement(key);
                }
                long time = System.currentTimeMillis();
                ((long[]) data[32])[0] = time;
                ((int[]) data[21])[8] = 0;
            }
        } catch (Exception ex) {
            showErrorScreen(data, localizedStrings[18], (String) localizedStrings[12]);
            ex.printStackTrace();
        }
    }

    // Runs the next queued request; while a chain is open, requests are collected and sent together.
    private static void processStep(Object[] data) {
        if (((int[]) data[21])[9] >= ((int[]) data[20]).length) {
            ((int[]) data[21])[8] = 5;
            return;
        }
        int curState = ((int[]) data[20])[((int[]) data[21])[9]];
        ((int[]) data[21])[9] = ((int[]) data[21])[9] + 1;
        if (!((boolean[]) data[0])[1]) {
            Hashtable h = new Hashtable();
            h.put("cid", new Integer(((int[]) data[21])[0]));
            h.put("did", new Integer(((int[]) data[21])[1]));
            h.put("aid", new Integer(((int[]) data[21])[2]));
            if ((String) data[6] != null) {
                h.put("ver", (String) data[6]);
            }
            if ((String) data[9] != null) {
                h.put("tok", (String) data[9]);
            }
            data[5] = h;
        }
        switch (curState) {
            case 111: {
                ((int[]) data[21])[8] = 111;
                String st = (String) localizedStrings[3];
                showMessageScreen(data, (String) localizedStrings[1], st);
                ((Hashtable) data[5]).put("maxtop", new Integer(5));
                ((Hashtable) data[5]).put("maxadj", new Integer(3));
                ((Hashtable) data[5]).put("md", new Boolean(true));
                String tableName = joinNames(data);
                ((Hashtable) data[5]).put("table", tableName);
                break;
            }

            case 108: {
                ((int[]) data[21])[8] = 108;
                String st = (String) localizedStrings[6];
                showMessageScreen(data, (String) localizedStrings[1], st);
                break;
            }

            case 100: {
                ((int[]) data[21])[8] = 100;
                String fmt = (String) localizedStrings[1];
                String text = (String) localizedStrings[2];
                int min = 1000;
                int max = 10000;
                // Four-digit PIN scrambled from the clock
                int rnd = ((int) System.currentTimeMillis() + 1) * -1644122275;
                int tmp = ((rnd + 1) * -1644122275) ^ (rnd >> 8);
                tmp = ((tmp + 1) * -1644122275 + 1) * -1644122275;
                tmp = ((tmp >> 16) & 0xFFFF) % (max - min);
                tmp += min;
                if (data[11] == null || ((String) data[11]).equals("")) {
                    data[11] = "guest";
                }
                data[12] = new StringBuffer().append("").append(tmp).toString();
                showMessageScreen(data, fmt, text);
                ((Hashtable) data[5]).put("accountName", (String) data[11]);
                ((Hashtable) data[5]).put("pin", (String) data[12]);
                ((Hashtable) data[5]).put("c", (String) data[7]);
                ((Hashtable) data[5]).put("var", new Boolean(true));
                break;
            }

            case 109: {
                ((int[]) data[21])[8] = 109;
                String text = (String) localizedStrings[7];
                showMessageScreen(data, (String) localizedStrings[1], text);
                if (((int[]) data[21])[10] != 0) {
                    if ((getAvatarData(data).getChipTotal()) < ((int[]) data[21])[11] + ((int[]) data[21])[10]) {
                        ((int[]) data[21])[7] += ((int[]) data[21])[10];
                    }
                }
                ((int[]) data[21])[10] = ((int[]) data[21])[7];
                ((int[]) data[21])[11] = getAvatarData(data).getChipTotal();
                int d = ((int[]) data[21])[7];
                ((int[]) data[21])[7] = 0;
                ((Hashtable) data[5]).put("ucnt", new Integer(((int[]) data[21])[6]));
                ((int[]) data[21])[6] = ((int[]) data[21])[6] + 1;
                ((Hashtable) data[5]).put("ngame", new Integer(1));
                ((Hashtable) data[5]).put("chips", new Integer(d));
                Hashtable t = new Hashtable();
                t.put("PT-SC", new Integer[]{
                            new Integer(d)
                        });
                Hashtable t2 = new Hashtable();
                t2.put("LT-SC", new Integer[]{
                            new Integer(d)
                        });
                Vector v = new Vector();
                v.addElement(t);
                Vector v2 = new Vector();
                v2.addElement(t2);
                t = new Hashtable();
                t2 = new Hashtable();
                t.put("table", v);
                t2.put("table", v2);
                Hashtable ov = new Hashtable();
                ov.put("PT", t);
                ov.put("LT", t2);
                ((Hashtable) data[5]).put("data", ov);
                break;
            }

            case 110: {
                ((int[]) data[21])[8] = 110;
                String text = (String) localizedStrings[4];
                showMessageScreen(data, (String) localizedStrings[1], text);
                break;
            }

            case 101: {
                ((int[]) data[21])[8] = 101;
                String s = (String) localizedStrings[0];
                String outstr = fillPlaceholders(s, new String[]{
                            (String) data[11]
                        });
                showMessageScreen(data, (String) localizedStrings[1], outstr);
                ((Hashtable) data[5]).put("un", (String) data[11]);
                ((Hashtable) data[5]).put("pin", (String) data[12]);
                ((Hashtable) data[5]).put("var", new Boolean(true));
                break;
            }

            case 102: {
                ((int[]) data[21])[8] = 102;
                String text = (String) localizedStrings[9];
                showMessageScreen(data, (String) localizedStrings[1], text);
                ((Hashtable) data[5]).put("name", (String) data[14]);
                ((Hashtable) data[5]).put("ia", new Boolean(true));
                ((Hashtable) data[5]).put("max", new Integer(30));
                ((Hashtable) data[5]).put("sf", new Boolean(false));
                ((Hashtable) data[5]).put("inv", new Boolean(true));
                ((Hashtable) data[5]).put("inad", new Boolean(false));
                break;
            }

            case 104:
            case 105: {
                ((int[]) data[21])[8] = 104;
                String text = (String) localizedStrings[10];
                showMessageScreen(data, (String) localizedStrings[1], text);
                if ((String) data[16] != null) {
                    ((Hashtable) data[5]).put("passcode", (String) data[16]);
                }
                ((Hashtable) data[5]).put("max", new Integer(30));
                ((Hashtable) data[5]).put("ia", new Boolean(true));
                ((Hashtable) data[5]).put("inv", new Boolean(true));
                ((Hashtable) data[5]).put("inad", new Boolean(false));
                break;
            }

            case 103: {
                ((int[]) data[21])[8] = 103;
                showMessageScreen(data, (String) localizedStrings[1], (String) localizedStrings[8]);
                ((Hashtable) data[5]).put("rp", new Boolean(true));
                Hashtable t = copyTable(getAvatarData(data).toHashtable());
                Hashtable t2 = copyTable((Hashtable) (getAvatarData(data).toHashtable().get("props")));
                t2.remove("scr");
                t.put("props", t2);
                t.remove("name");
                ((Hashtable) data[5]).put("prof", t);
                break;
            }

            case 106: {
                submitProfileChange(data);
                break;
            }

            case 107: {
                ((int[]) data[21])[8] = 107;
                String text = (String) localizedStrings[11];
                showMessageScreen(data, (String) localizedStrings[1], text);
                ((Hashtable) data[5]).put("max", new Integer(30));
                ((Hashtable) data[5]).put("ia", new Boolean(true));
                ((Hashtable) data[5]).put("inv", new Boolean(true));
                ((Hashtable) data[5]).put("inad", new Boolean(false));
                break;
            }

            case 6: {
                ((boolean[]) data[0])[1] = true;
                ((Hashtable) data[5]).put("*chain*", new Vector());
                return;
            }

            case 112: {
                ((int[]) data[21])[8] = 112;
                showMessageScreen(data, (String) localizedStrings[1], (String) localizedStrings[19]);
                break;
            }

            case 113: {
                ((int[]) data[21])[8] = 113;
                showMessageScreen(data, (String) localizedStrings[1], "");
                break;
            }

            case 114: {
                Vector v = (Vector) ((Hashtable) data[5]).get("*chain*");
                String[] states = new String[v.size()];
                for (int i = 0; i < v.size(); i++) {
                    states[i] = (String) v.elementAt(i);
                }
                ((Hashtable) data[5]).put("*chain*", states);
                ((boolean[]) data[0])[1] = false;
                break;
            }

            default:
                return;
        }
        if (((boolean[]) data[0])[1]) {
            Vector v = (Vector) ((Hashtable) data[5]).get("*chain*");
            v.addElement(getStateMessage(curState));
            processStep(data);
        } else {
            ((int[]) data[21])[8] = curState;
            chooseLocale(data);
            String stateName = getStateMessage(((int[]) data[21])[8]);
            data[1] = new NetworkClient((String) data[8]);
            ((NetworkClient) data[1]).send((String) data[10], new StringBuffer().append("/").append(((int[]) data[21])[2]).append(stateName).toString(), (Hashtable) data[5]);
        }
    }

    private static String joinNames(Object[] data) {
        String tableName = "";
        for (int i = 0; i < ((Vector) data[30]).size(); i++) {
            String s = (String) ((Vector) data[30]).elementAt(i);
            tableName = new StringBuffer().append(tableName).append(s).toString();
            if (i < ((Vector) data[30]).size() - 1) {
                tableName = new StringBuffer().append(tableName).append(",").toString();
            }
        }
        return tableName;
    }

    public static final String[] getDescriptions(Object[] data) {
        String[] d = new String[((Vector) data[30]).size()];
        for (int i = 0; i < ((Vector) data[30]).size(); i++) {
            String key = (String) ((Vector) data[30]).elementAt(i);
            d[i] = (String) ((Hashtable) ((Hashtable) data[4]).get(key)).get("description");
        }
        return d;
    }

    private static String[] getNames(Object[] data) {
        String[] n = new String[((Vector) data[30]).size()];
        for (int i = 0; i < ((Vector) data[30]).size(); i++) {
            String key = (String) ((Vector) data[30]).elementAt(i);
            n[i] = key;
        }
        return n;
    }

    public static final String buildRankText(Object[] data, int i) {
        String ranks = "";
        String[][] ranksA = null;
        Hashtable h = null;
        if ((Hashtable) data[4] != null) {
            if (i < getNames(data).length) {
                h = (Hashtable) ((Hashtable) data[4]).get((String) getNames(data)[i]);
                if (h == null) {
                    ranksA = null;
                } else {
                    if (h.containsKey("cols")) {
                        int cols = ((Integer) h.get("cols")).intValue();
                        int rows = ((Integer) h.get("rows")).intValue();
                        int k = 0;
                        ranksA = new String[rows][cols];
                        Vector v = (Vector) h.get("table");
                        if (v == null) {
                            ranksA = null;
                        } else {
                            for (int j = 0; j < v.size(); j++) {
                                Hashtable t = (Hashtable) v.elementAt(j);
                                Integer[] arr = (Integer[]) t.get("rank");
                                if (arr != null) {
                                    for (k = 0; k < arr.length; k++) {
                                        ranksA[k][j] = new StringBuffer().append("").append(arr[k].intValue()).toString();
                                    }
                                }
                                String[] names = (String[]) t.get("user");
                                if (names != null) {
                                    for (k = 0; k < names.length; k++) {
                                        ranksA[k][j] = new StringBuffer().append("").append(names[k]).toString();
                                    }
                                }
                                Integer[] scores = null;
                                scores = (Integer[]) t.get("LT-SC");
                                if (scores == null) {
                                    scores = (Integer[]) t.get("PT-SC");
                                }
                                if (scores != null) {
                                    for (k = 0; k < scores.length; k++) {
                                        ranksA[k][j] = new StringBuffer().append("").append(scores[k].intValue()).toString();
                                    }
                                }
                            }
                        }
                    } else {
                        ranksA = null;
                    }
                }
            }
        }
        if (ranksA == null) {
            ranks = localizedStrings[21];
        } else {
            int lastIdx = 0;
            for (int j = 0; j < ranksA.length; j++) {
                try {
                    int idx = Integer.parseInt(ranksA[j][0]);
                    // A gap in the ranks gets an empty line
                    if (j != 0) {
                        if (idx > lastIdx + 1) {
                            ranks = new StringBuffer().append(ranks).append("\\n").toString();
                        }
                    }
                    lastIdx = idx;
                } catch (Exception ex) {
                    lastIdx += 1;
                }
                for (int k = 0; k < ranksA[j].length; k++) {
                    if (ranksA[j][k] != null) {
                        ranks = new StringBuffer().append(ranks).append(ranksA[j][k]).toString();
                        if (k == ranksA[j].length - 2) {
                            ranks = new StringBuffer().append(ranks).append(": ").toString();
                        } else {
                            ranks = new StringBuffer().append(ranks).append(" ").toString();
                        }
                    }
                }
                ranks = new StringBuffer().append(ranks).append("\\n").toString();
            }
        }
        return ranks;
    }
    private static Image image;
    private static Font font;
    private static boolean initialized;
    private static final String[] contentTypes;
    private static byte[] buffer;
    private static int languageIndex;
    private static String[] languageCodes;
    private static String currentLocale;
    private static Style primaryElement;
    private static Style secondaryElement;
    private static Style tertiaryElement;
    private static Style[] elements;
    private static String hotCode;
    private static String hotLink = "";
    private static String hotLabel = "";
    private static Hashtable cacheA;
    private static Hashtable cacheB;
    private static String[] localizedStrings;
    private static Style extraElement;

    private static void handleTablesResponse(Object[] data, Hashtable reply) {
        try {
            int e = ((Integer) reply.get("retc")).intValue();
            if (e != 0) {
                String errMsg = (String) reply.get("msg");
                showErrorScreen(data, (String) localizedStrings[18], errMsg);
            } else {
                Hashtable responseTables = (Hashtable) reply.get("tables");
                hotCode = (String) reply.get("hotc");
                hotLabel = (String) reply.get("hclabel");
                hotLink = (String) reply.get("hclink");
                java.util.Enumeration keys = responseTables.keys();
                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();
                    Hashtable target = (Hashtable) ((Hashtable) data[4]).get(key);
                    Hashtable source = (Hashtable) responseTables.get(key);
                    target.put("playerRank", source.get("userrank"));
                    target.put("table", source.get("table"));
                    target.put("rows", source.get("rows"));
                    target.put("cols", source.get("cols"));
                }
                ((int[]) data[21])[8] = 0;
            }
        } catch (Exception ex) {
            showErrorScreen(data, (String) localizedStrings[18], (String) localizedStrings[12]);
            ex.printStackTrace();
        }
    }

    private static void submitProfileChange(Object[] data) {
        ((int[]) data[21])[8] = 106;
        String st = (String) localizedStrings[5];
        showMessageScreen(data, (String) localizedStrings[1], st);
        Hashtable h = new Hashtable();
        Hashtable t = copyTable(getAvatarData(data).toHashtable());
        Vector v = ((Avatar) data[19]).getPendingItems();
        v.trimToSize();
        for (int i = 0; i < v.size(); i++) {
            ((Vector) t.get("inv")).addElement(v.elementAt(i));
        }
        ((Avatar) data[19]).clearPendingItems();
        int d = ((Avatar) data[19]).getGamesPlayed();
        ((int[]) data[21])[4] = d;
        d = ((Avatar) data[19]).getGamesWon();
        ((int[]) data[21])[5] = d;
        Hashtable t2 = copyTable((Hashtable) (getAvatarData(data).toHashtable().get("props")));
        t2.remove("scr");
        t.put("props", t2);
        t.remove("name");
        t.remove("chips");
        h.put("change", t);
        ((Hashtable) data[5]).put("prof", h);
    }

    private static void applyProfileUpdate(Object[] data, Hashtable reply) {
        Hashtable t = (Hashtable) reply.get("prof");
        String stateStr = describeState(t);
        if ((String) data[17] == null || !((String) data[17]).equals(stateStr)) {
            data[17] = stateStr;
            t.put("name", (String) data[11]);
            int n = getAvatarData(data).getGamesPlayed();
            int o = ((Avatar) data[19]).getGamesWon();
            int p = ((Avatar) data[19]).getFlag1();
            int q = ((Avatar) data[19]).getFlag2();
            int r = ((Avatar) data[19]).getFlag3();
            int s = ((Avatar) data[19]).getFlag4();
            int uf = ((Avatar) data[19]).getFlag5();
            int vf = ((Avatar) data[19]).getFlag6();
            int wf = ((Avatar) data[19]).getFlag7();
            int level = ((Avatar) data[19]).getLevel();
            getAvatarData(data).fromHashtable(t);
            for (int i = n - ((int[]) data[21])[4]; i > 0; i--) {
                ((Avatar) data[19]).startRound();
            }
            n = ((Avatar) data[19]).getGamesPlayed();
            ((int[]) data[21])[4] = n;
            for (int i = o - ((int[]) data[21])[5]; i > 0; i--) {
                ((Avatar) data[19]).recordWin();
            }
            o = ((Avatar) data[19]).getGamesWon();
            ((int[]) data[21])[5] = o;
            if (p == 1) {
                ((Avatar) data[19]).useFlag1();
            }
            if (q == 1) {
                ((Avatar) data[19]).useFlag2();
            }
            if (r == 1) {
                ((Avatar) data[19]).useFlag3();
            }
            if (s == 1) {
                ((Avatar) data[19]).useFlag4();
            }
            if (uf == 1) {
                ((Avatar) data[19]).useFlag5();
            }
            if (vf == 1) {
                ((Avatar) data[19]).useFlag6();
            }
            if (wf == 1) {
                ((Avatar) data[19]).useFlag7();
            }
            if (level > ((Avatar) data[19]).getLevel()) {
                ((Avatar) data[19]).setLevel(level);
            }
            getAvatarData(data).setChips(((int[]) data[21])[7]);
        }
        ((int[]) data[21])[8] = 0;
    }
}
