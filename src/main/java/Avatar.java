import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/*
 * A player's avatar and profile. Everything other players see travels in the profile Hashtable
 * that toHashtable gives to the server and the save, and fromHashtable reads back:
 * "name" String, "chips" Integer (the hub's chip count), "inv" Vector of owned items as Integer
 * (category * 100 + index), and "props" (the field properties) holding the 25 attributes:
 * gen 0 character, cig 1 style, ss 2 level, sc 3 coins, hr 4 level last rewarded, gr 5-13 the
 * equipped item of categories 0 to 8 (comma separated, -1 none), sfg 14-20 the seven one-time
 * flags (bits 0 to 6), ps 21 rounds played, st 22 wins, ht 23 mode, rp 24 repeat visits; also
 * ta the status text, scr the server's score, msg the last three messages (String[], newest
 * first), ach the achievement tags (Integer[]), pl the passcodes of the parties played and pd
 * the items bought since the last upload (Vector, kept in the save until the hub uploads them).
 * A level is reached when every goal of the level below is done (GOALS); goal texts are
 * entries 81 to 94 of string bank 109, with the target in place of %U.
 */
public final class Avatar {
    /**
     * Longest name or status text the player may type (names take 3 to 24 characters).
     */
    public static final int MAX_TEXT_LENGTH = 24;
    private static final String[] KEYS = { "gen", "cig", "ss", "sc", "hr" };
    private static final String[] COUNTERS = { "ps", "st", "ht", "rp" };
    /** Per level, pairs of {kind, target}: kind 0 rounds played, 1 wins, 2 repeat visits, 3 flag number, 4 achievements, 5 items owned. */
    private static final int[][] GOALS = { { 0, 1, 3, 6 }, { 0, 3, 3, 3, 3, 5 }, { 1, 1, 2, 1, 3, 4 }, { 0, 10, 1, 3, 4, 1 }, { 1, 10, 3, 2, 5, 5 } };

    public Hashtable properties;
    private Hashtable profile;
    private int[] attributes;
    private Vector achievements;
    private String[] messages;

    public Avatar() {
        fromHashtable(new Hashtable());
    }

    public static Avatar create(String name, int skin) {
        Avatar a = new Avatar();
        a.setName(name);
        a.attributes[1] = skin;
        return a;
    }

    public static void reloadNames() {
        for (int i = 0; i < Tuning.avatarNames.length; i++) {
            Tuning.avatarNames[i] = GameResources.readString((109 << 16) + 95 + i);
        }
    }

    public final Hashtable toHashtable() {
        for (int i = 0; i < KEYS.length; i++) {
            properties.put(KEYS[i], new Integer(attributes[i]));
        }

        for (int i = 0; i < COUNTERS.length; i++) {
            properties.put(COUNTERS[i], new Integer(attributes[21 + i]));
        }

        StringBuffer equipped = new StringBuffer();
        int flags = 0;

        for (int i = 0; i < 9; i++) {
            equipped.append(i > 0 ? "," : "").append(attributes[5 + i]);
        }

        for (int i = 0; i < 7; i++) {
            flags |= attributes[14 + i] == 1 ? 1 << i : 0;
        }

        Integer[] tags = new Integer[achievements.size()];

        for (int i = 0; i < tags.length; i++) {
            tags[i] = new Integer(((Achievement) achievements.elementAt(i)).getId());
        }

        properties.put("gr", equipped.toString());
        properties.put("sfg", new Integer(flags));
        properties.put("msg", messages);
        properties.put("ach", tags);
        return profile;
    }

    /** Replaces the whole profile; keys the table lacks take their starting values. */
    public final void fromHashtable(Hashtable table) {
        Hashtable props = (Hashtable) table.get("props");
        profile = new Hashtable();
        properties = new Hashtable();
        profile.put("name", table.get("name") != null ? table.get("name") : "");
        profile.put("chips", table.get("chips") != null ? table.get("chips") : new Integer(0));
        profile.put("inv", table.get("inv") != null ? table.get("inv") : new Vector());
        profile.put("props", properties);
        properties.put("ta", "");
        properties.put("scr", new Integer(0));
        properties.put("pl", new Vector());
        properties.put("pd", new Vector());
        properties.put("gr", "-1,-1,-1,-1,-1,-1,-1,-1,-1");

        if (props != null) {
            for (Enumeration e = props.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                properties.put(key, props.get(key));
            }
        }

        attributes = new int[25];

        for (int i = 0; i < KEYS.length; i++) {
            attributes[i] = number(KEYS[i]);
        }

        for (int i = 0; i < COUNTERS.length; i++) {
            attributes[21 + i] = number(COUNTERS[i]);
        }

        String equipped = (String) properties.get("gr");

        for (int i = 0, from = 0; i < 9; i++) {
            int to = equipped.indexOf(',', from);
            attributes[5 + i] = Integer.parseInt(to < 0 ? equipped.substring(from) : equipped.substring(from, to));
            from = to + 1;
        }

        for (int i = 0; i < 7; i++) {
            attributes[14 + i] = number("sfg") >> i & 1;
        }

        messages = properties.get("msg") != null ? (String[]) properties.get("msg") : new String[] { "", "", "" };
        achievements = new Vector();
        Integer[] tags = (Integer[]) properties.get("ach");

        for (int i = 0; tags != null && i < tags.length; i++) {
            achievements.addElement(new Achievement(tags[i].intValue()));
        }

        toHashtable();
    }

    private int number(String key) {
        Integer value = (Integer) properties.get(key);
        return value != null ? value.intValue() : 0;
    }

    public final void setAttribute(int index, int value) {
        attributes[index] = value;
    }

    public final String getName() {
        return (String) profile.get("name");
    }

    public final void setName(String name) {
        profile.put("name", name);
    }

    public final int getTeam() {
        return attributes[0];
    }

    public final void setTeam(int team) {
        attributes[0] = team;
        useFlag6();
    }

    public final int getStyle() {
        return attributes[1];
    }

    public final void setStyle(int style) {
        attributes[1] = style;
        useFlag6();
    }

    public final int getMode() {
        return attributes[23];
    }

    public final void setMode(int mode) {
        attributes[23] = mode;
    }

    public final int getEquipped(int category) {
        return attributes[5 + category];
    }

    public final void setEquipped(int category, int item) {
        attributes[5 + category] = item;
    }

    /** An item counts as owned when it is in the inventory, bought since the last upload, or worn. */
    public final boolean hasItem(int category, int item) {
        Integer code = new Integer(category * 100 + item);
        return ((Vector) profile.get("inv")).contains(code) || getPendingItems().contains(code) || getEquipped(category) == item;
    }

    public final boolean tryBuy(int category, int item) {
        int price = ItemTable.items[category][item][0];

        if (attributes[3] < price) {
            return false;
        }

        attributes[3] -= price;
        getPendingItems().addElement(new Integer(category * 100 + item));
        useFlag5();
        return true;
    }

    public final Vector getPendingItems() {
        return (Vector) properties.get("pd");
    }

    /** Empties the list in place: the hub has just copied the profile for upload. */
    public final void clearPendingItems() {
        getPendingItems().removeAllElements();
    }

    public final void setCoins(int coins) {
        attributes[3] = coins;
    }

    public final void addCoins(int coins) {
        attributes[3] += coins;
    }

    public final int getChipTotal() {
        return ((Integer) profile.get("chips")).intValue();
    }

    public final void setChips(int chips) {
        profile.put("chips", new Integer(chips));
    }

    public final int getLevel() {
        return attributes[2];
    }

    public final void setLevel(int level) {
        attributes[2] = level;
    }

    public final boolean hasLevelUp() {
        return attributes[2] > attributes[4];
    }

    public final void acknowledgeLevel(int level) {
        attributes[4] = level;
    }

    /** Raises the level while every goal of the current level is done. */
    public final void refresh() {
        while (getLevel() < GOALS.length && doneGoals() == getGoalCount()) {
            attributes[2]++;
        }
    }

    private int doneGoals() {
        int done = 0;

        for (int i = 0; i < getGoalCount(); i++) {
            done += isGoalDone(i) ? 1 : 0;
        }

        return done;
    }

    public final int getGoalCount() {
        return getLevel() < GOALS.length ? GOALS[getLevel()].length >> 1 : 0;
    }

    public final boolean isGoalDone(int goal) {
        int kind = GOALS[getLevel()][goal << 1];
        int target = GOALS[getLevel()][(goal << 1) + 1];

        switch (kind) {
            case 0:
                return attributes[21] >= target;

            case 1:
                return attributes[22] >= target;

            case 2:
                return attributes[24] >= target;

            case 3:
                return attributes[13 + target] == 1;

            case 4:
                return achievements.size() >= target;

            default:
                return ((Vector) profile.get("inv")).size() + getPendingItems().size() >= target;
        }
    }

    public final String getGoalText(int goal) {
        int text = 81 + goal;

        for (int i = 0; i < getLevel(); i++) {
            text += GOALS[i].length >> 1;
        }

        return GameResources.fillPlaceholders(GameResources.readString((109 << 16) + text), new String[] { "" + GOALS[getLevel()][(goal << 1) + 1] });
    }

    /** The cheapest item of the avatar's categories that the next level unlocks: {category, index}, or null. */
    public final int[] getNextUnlock() {
        int[] next = null;

        for (int cat = 0; cat < 9; cat++) {
            if (getTeam() == 0 && (cat == 2 || cat == 3) || getTeam() == 1 && (cat == 0 || cat == 1)) {
                continue;
            }

            for (int n = 0; n < ItemTable.items[cat].length; n++) {
                if (ItemTable.items[cat][n][1] == getLevel() + 1 && !hasItem(cat, n)
                        && (next == null || ItemTable.items[cat][n][0] < ItemTable.items[next[0]][next[1]][0])) {
                    next = new int[] { cat, n };
                }
            }
        }

        return next;
    }

    public final Vector getAchievements() {
        return achievements;
    }

    /** An achievement already held is not added again (the save holds the tags twice). */
    public final void addAchievement(Achievement a) {
        for (int i = 0; i < achievements.size(); i++) {
            if (((Achievement) achievements.elementAt(i)).getId() == a.getId()) {
                return;
            }
        }

        achievements.addElement(a);
        useFlag7();
    }

    public final String getStatusText() {
        return (String) properties.get("ta");
    }

    public final void setStatusText(String text) {
        properties.put("ta", text);
        useFlag4();
    }

    public final boolean hasMessages() {
        return !messages[0].equals("") || !messages[1].equals("") || !messages[2].equals("");
    }

    public final String[] getMessages() {
        return messages;
    }

    public final void postMessage(String message) {
        messages = new String[] { message, messages[0], messages[1] };
        useFlag3();
    }

    public final int getGamesPlayed() {
        return attributes[21];
    }

    public final int getGamesWon() {
        return attributes[22];
    }

    public final void startRound() {
        attributes[21]++;
    }

    public final boolean hasPlayed(String passcode) {
        return ((Vector) properties.get("pl")).contains(passcode);
    }

    public final void recordGame(String passcode) {
        if (!hasPlayed(passcode)) {
            ((Vector) properties.get("pl")).addElement(passcode);
        }
    }

    public final void recordWin() {
        attributes[22]++;
    }

    public final void recordRepeat() {
        attributes[24]++;
        useFlag1();
    }

    public final void recordBigWin() {
        useFlag2();
    }

    /** Forgets which parties were played, so the next visit to each is not a repeat. */
    public final void resetStats() {
        properties.put("pl", new Vector());
    }

    /** Starts the profile again, keeping only the name. */
    public final void resetProfile() {
        Hashtable table = new Hashtable();
        table.put("name", getName());
        fromHashtable(table);
    }

    public final int getFlag1() { return attributes[14]; }
    public final int getFlag2() { return attributes[15]; }
    public final int getFlag3() { return attributes[16]; }
    public final int getFlag4() { return attributes[17]; }
    public final int getFlag5() { return attributes[18]; }
    public final int getFlag6() { return attributes[19]; }
    public final int getFlag7() { return attributes[20]; }
    public final void useFlag1() { attributes[14] = 1; }
    public final void useFlag2() { attributes[15] = 1; }
    public final void useFlag3() { attributes[16] = 1; }
    public final void useFlag4() { attributes[17] = 1; }
    public final void useFlag5() { attributes[18] = 1; }
    public final void useFlag6() { attributes[19] = 1; }
    public final void useFlag7() { attributes[20] = 1; }
}
