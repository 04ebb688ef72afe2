/*
 * Runs the networked party mode as static helpers that keep all their state in slots of a shared
 * Object[] game array, with the current step stored in ((int[])game[21])[8]. update() is called
 * every frame and branches on that step: steps 0 and 3 run processStep, step 1 shows the error
 * menu, and any step outside 0 to 5 is a pending request context whose NetworkClient reply in
 * game[1] goes to handleResponse. Party replies replace the avatar vector in game[25] after saving
 * the previous one, so the notice builders can compare old against new avatars. render() and
 * handleInput() pick the error menu game[23] or the main menu game[22] from the same step. Two
 * flags are shared through game[0]: [0] asks for a redraw and [2] asks the next painted menu to
 * relayout.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameResources extends FullCanvas implements PlayerListener
{
    private static Font font;
    private static boolean initialized;

    private static GameResources instance;
    private static byte[] readBuffer;
    public static int[] categories;
    public static final int[] lookupTable;

    private static Style cursorSprite;
    private static Style dialogSprite;
    private static Style hintIcon;

    /**
     * Filled only by a reply to request context 113.
     */
    private static String hotCode;
    private static String hotLink = "";
    private static String hotLabel = "";

    /** Trophy names and descriptions, keyed by tag */
    private static Hashtable cacheA, cacheB;

    /** Text ids of the strings held in {@link #localizedStrings} */
    private static int[] error = new int[]
    {
        2162697,
        2162698,
        2162700,
        2162701,
        2162703,
        2162705,
        2228224,
        2228225,
        2228226,
        2228227,
        2228228,
        2228229,
        2228230,
        2228231,
        2228232,
        2228233,
        2228234,
        2228235,
        2162699,
        2162704,
        -1,
        2621442
    };

    /**
     * Holds readString results in the same order as the ids in error, so localizedStrings[i] is
     * the text for error[i]. It stays null until loadStrings(1) runs, and update() calls that on
     * every frame before it handles any reply.
     */
    private static String[] localizedStrings;

    /** Popup item shown with messages */
    private static Style exitScreen;

    /**
     * Loads the strings only for game 1 and only once. A second call does nothing until
     * clearStrings() sets the array back to null.
     */
    public static void loadStrings(int game)
    {
        if (game == 1 && localizedStrings == null)
        {
            localizedStrings = new String[error.length];

            for (int i = 0; i < error.length; ++i)
            {
                localizedStrings[i] = readString(error[i]);
            }
        }
    }

    public static void clearStrings()
    {
        localizedStrings = null;
    }

    /**
     * Handles a server response for the given request context
     */
    private static void handleResponse(Object[] game, int context, Hashtable data)
    {
        // Any exception below, such as a missing "retc" key or a reply value of the wrong type,
        // ends at the outer catch and shows the generic error text localizedStrings[12].
        try
        {
            // A nonzero retc is a server-side failure. Zero means success, and the reply is then
            // handled by context.
            int retc = ((Integer)data.get("retc")).intValue();
            if (retc != 0)
            {
                // For retc 3, request 101 is put at the front of the queue in game[20] unless it
                // is already first, and the step is set to 3 so that processStep runs again. For
                // example {104, 112} becomes {101, 104, 112}. The check on slot 0 stops a second
                // 101 from being stacked on a repeated retc 3.
                if (retc == 3 && ((int[])game[20])[0] != 101)
                {
                    // queue request 101 in front of the pending ones
                    int[] __code__ = new int[((int[])game[20]).length + 1];
                    __code__[0] = 101;
                    for (int i = 0; i < ((int[])game[20]).length; ++i)
                    {
                        __code__[i + 1] = ((int[])game[20])[i];
                    }
                    game[20] = __code__;
                    ((int[])game[21])[8] = 3;
                    ((int[])game[21])[9] = 0;
                }
                else
                {
                    // For every other nonzero retc, the error menu shows the server's "msg" text
                    // under the title localizedStrings[18].
                    showErrorScreen(game, localizedStrings[18], (String)data.get("msg"));
                }
                // retc 11 shows the error and also sets flag [6] in game[21] before returning.
                if (retc == 11)
                {
                    ((int[])game[21])[6] = 1;
                    return;
                }
            }
            else
            {
                // The context is the step value that was pending when the reply arrived, or the
                // value dispatchResponse derived from a key. Most branches set the step back to 0
                // when they succeed.
                switch (context)
                {
                case 100:
                    // Stores the "tok" value in game[9]. A "un" value, when the reply has one,
                    // replaces game[11].
                    game[9] = (String)data.get("tok");
                    ((int[])game[21])[6] = 1;
                    if (data.get("un") != null)
                    {
                        game[11] = (String)data.get("un");
                    }
                    ((int[])game[21])[8] = 0;
                    return;
                case 101:
                    try
                    {
                        // retc is read again here because this branch has its own catch, which
                        // shows the generic error and returns instead of using the outer handler.
                        retc = ((Integer)data.get("retc")).intValue();

                        if (retc != 0)
                        {
                            showErrorScreen(game, localizedStrings[18], (String)data.get("msg"));
                            return;
                        }
                        game[9] = (String)data.get("tok");
                        ((int[])game[21])[6] = 1;
                        ((int[])game[21])[8] = 0;
                    }
                    catch (Exception _ex)
                    {
                        showErrorScreen(game, localizedStrings[18], localizedStrings[12]);
                        _ex.printStackTrace();
                    }
                    return;
                case 102:
                case 104:
                case 107:
                {
                    // The current avatar vector is copied into game[26], which the notice builders
                    // read as the old state, and into game[29], which collectMessages reads as the
                    // old state. This has to happen before game[25] is replaced by "ava" below, or
                    // the old avatars would be lost.
                    game[26] = game[25];
                    game[29] = game[25];

                    ((int[])game[21])[3] = ((Integer)data.get("cafeid")).intValue();
                    game[15] = (String)data.get("passcode");
                    game[13] = (String)data.get("name");
                    game[3] = (Hashtable)data.get("pr");
                    game[25] = (Vector)data.get("ava");
                    ((int[])game[21])[8] = 0;

                    // Add the previous party to the visited parties list if needed
                    String t2 = (String)game[13];
                    String t3 = (String)game[15];
                    // Slot 0 of the visited-parties table game[2] holds the party that was current
                    // before this reply. Each row is {name, passcode}.
                    String previous = ((String[][])game[2])[0][1];
                    // The table changes only when the passcode differs from the one in slot 0. If
                    // the previous party is not listed in a later row, every row moves down one
                    // place and the last row drops off, so the old party survives in row 1. If it
                    // is already listed, slot 0 is just overwritten.
                    if (!previous.equals(t3))
                    {
                        boolean f = true;
                        for (int i = 1; i < ((String[][])game[2]).length; i++)
                        {
                            if (((String[][])game[2])[i][1].equals(previous))
                            {
                                f = false;
                                break;
                            }
                        }
                        if (f)
                        {
                            new StringBuffer().append("Addding old party to visited parties list. Name: ")
                                    .append(t2).append(", passcode: ").append(t3).toString();
                            for (int i = ((String[][])game[2]).length - 1; i > 0; i--)
                            {
                                ((String[][])game[2])[i][0] = ((String[][])game[2])[i - 1][0];
                                ((String[][])game[2])[i][1] = ((String[][])game[2])[i - 1][1];
                            }
                        }

                        ((String[][])game[2])[0][0] = t2;
                        ((String[][])game[2])[0][1] = t3;
                    }

                    // These builders compare game[26] with game[25]. Message collection runs only
                    // when GameScreen.linked is set, and it compares game[29] with game[25].
                    buildRosterNotices(game);
                    buildProfileNotices(game);
                    if (GameScreen.linked)
                    {
                        collectMessages(game);
                    }

                    // Clears game[33], asks for a redraw, and saves through GameScreen after the
                    // party data is stored.
                    game[33] = null;
                    ((boolean[])game[0])[0] = true;
                    ((GameScreen)game[24]).saveFramework();
                    return;
                }
                case 103:
                {
                    // The reply keeps the name outside "prof", so the name is copied into the
                    // profile before it is loaded into the avatar. describeState then builds
                    // game[17] from the same table.
                    Hashtable profile = (Hashtable)data.get("prof");
                    profile.put("name", data.get("name"));
                    getAvatarData(game).fromHashtable(profile);
                    game[17] = describeState(profile);
                    ((int[])game[21])[8] = 0;
                    return;
                }
                case 106:
                    {
                        retc = ((Integer)data.get("retc")).intValue();
                        if (retc != 0)
                        {
                            showErrorScreen(game, localizedStrings[18], (String)data.get("msg"));
                            return;
                        }

                        // Needs no data from the reply: game[17] is rebuilt from the avatar's own
                        // current table.
                        game[17] = describeState(getAvatarData(game).toHashtable());
                        ((int[])game[21])[8] = 0;
                    }
                    return;
                case 108:
                    processHomeData(game, data);
                    return;
                case 109:
                    try
                    {
                        retc = ((Integer)data.get("retc")).intValue();
                        if (retc != 0)
                        {
                            showErrorScreen(game, localizedStrings[18], (String)data.get("msg"));
                            return;
                        }
                        ((int[])game[21])[7] = 0;
                        ((int[])game[21])[10] = 0;
                        ((int[])game[21])[11] = 0;
                        ((GameScreen)game[24]).saveFramework();
                        ((int[])game[21])[8] = 0;
                    }
                    catch (Exception _ex)
                    {
                        showErrorScreen(game, localizedStrings[18], localizedStrings[12]);
                        _ex.printStackTrace();
                    }
                    return;
                case 110:
                    processBarterData(game, data);
                    return;
                case 111:
                    processTableData(game, data);
                    return;
                case 112:
                    try
                    {
                        retc = ((Integer)data.get("retc")).intValue();
                        if (retc != 0)
                        {
                            showErrorScreen(game, localizedStrings[18], (String)data.get("msg"));
                            return;
                        }
                        Vector players = (Vector)data.get("tro");
                        // The trophy caches are replaced as a whole, keyed by the decimal text of
                        // each "tag". A reply with tag 7 gives cacheA.get("7") for the name and
                        // cacheB.get("7") for the description.
                        cacheA = new Hashtable();
                        cacheB = new Hashtable();
                        for (int i = 0; i < players.size(); ++i)
                        {
                            Hashtable c = (Hashtable)players.elementAt(i);
                            Integer id = (Integer)c.get("tag");
                            String name = (String)c.get("name");
                            String desc = (String)c.get("desc");
                            cacheA.put("" + id.intValue(), name);
                            cacheB.put("" + id.intValue(), desc);
                        }
                        ((int[])game[21])[8] = 0;
                    }
                    catch (Exception _ex)
                    {
                        showErrorScreen(game, localizedStrings[18], localizedStrings[12]);
                        _ex.printStackTrace();
                    }
                    return;
                case 113:
                    // The step is set back to 0 before the strings are read. A missing key leaves
                    // the matching field null instead of throwing.
                    Object o = null;
                    ((int[])game[21])[8] = 0;
                    GameResources.hotCode = (String)data.get("hotc");
                    GameResources.hotLabel = (String)data.get("hclabel");
                    GameResources.hotLink = (String)data.get("hclink");
                    return;
                case 114:
                    // A combined reply is split into one nested reply per request, and each is
                    // handled on its own.
                    dispatchResponse(game, data);
                    break;
                default:
                    break;
                }
            }
        } catch (Exception _ex)
        {
            // This message needs localizedStrings, so it relies on loadStrings(1) having run
            // first.
            showErrorScreen(game, localizedStrings[18], localizedStrings[12]);
            _ex.printStackTrace();
        }
    }

    /** Handles a combined response: each key holds the response for one request */
    private static void dispatchResponse(Object[] game, Hashtable ___data)
    {
        // retc is taken out first so that every key left in the table is a per-request entry. Each
        // nested table must carry its own "retc", because handleResponse reads it.
        ___data.remove("retc");
        Enumeration e = ___data.keys();
        String k;

        while (e.hasMoreElements())
        {
            k = (String)e.nextElement();
            Hashtable data = (Hashtable)___data.get(k);
            // Stays 0 when the key matches no entry of urlPaths. Context 0 falls to the default
            // branch, so a successful reply for an unknown key does nothing.
            int context = 0;

            for (int i = 0; i < urlPaths.length; i++)
            {
                if (urlPaths[i].equals(k))
                {
                    // context is 100 plus the index of the matching key
                    context = i + 100;
                    break;
                }
            }

            // Keys are handled in the order the Hashtable enumerates them, which is not the order
            // they were sent. Each call may set the step, so the last call decides the step.
            handleResponse(game, context, data);
        }
    }

    /**
     * Advances the current step
     * @param elapsedTime ms elapsed since last update
     * @return the current step
     */
    public static final int update(Object[] game, int elapsedTime)
    {
        // Called on every frame so the string table is ready before any reply or error screen
        // needs it.
        loadStrings(1);

        // The step value decides what this frame does. Values outside 0 to 5 are request contexts
        // waiting on the network.
        switch (((int[])game[21])[8])
        {
        // Step 3 is set by the retc 3 branch of handleResponse, and it runs processStep just as
        // step 0 does.
        case 0:
        case 3:
            processStep(game);
            break;
        case 1:
            if (game[23] != null)
                ((Menu)game[23]).update(elapsedTime);
            break;
        // Step 2 lasts one frame and then becomes the idle step 4, which render still treats as
        // the error-menu state.
        case 2:
            ((int[])game[21])[8] = 4;
            break;
        case 4:
        case 5:
            break;

        // Polling path. Network state 2 hands the reply to handleResponse with the current step as
        // its context. State 3, or GameScreen.unlocked, puts up the generic error, which moves the
        // step to 1. In any other state the thread sleeps for 100 ms, so the poll rate stays low.
        default:
            try
            {
                if (!GameScreen.unlocked && ((NetworkClient)game[1]).getState() == 2)
                {
                    handleResponse(game, ((int[])game[21])[8], ((NetworkClient)game[1]).getResponse());
                }
                else
                {
                    if (GameScreen.unlocked || ((NetworkClient)game[1]).getState() == 3)
                    {
                        showErrorScreen(game, localizedStrings[18], localizedStrings[12]);
                    }
                    Thread.sleep(100L);
                }
            }
            catch (Exception _ex)
            {
                _ex.printStackTrace();
            }
            ((Menu)game[22]).update(elapsedTime);
            break;
        }

        // The caller sees the step as it stands after this frame, including any change made by
        // handleResponse or showErrorScreen.
        return ((int[])game[21])[8];
    }

    /** Paints the error menu or the current message menu */
    public static final void render(Object[] game, Graphics g)
    {
        instance.getWidth();
        instance.getHeight();
        // Steps 1, 2 and 4 paint only the error menu game[23]. When it is null nothing is painted.
        // Every other step paints game[22].
        switch (((int[])game[21])[8])
        {
        case 1:
        case 2:
        case 4:
            if (game[23] != null)
            {
                // The relayout flag is cleared by whichever menu is painted first, so a single
                // relayout follows each new menu.
                if (((boolean[])game[0])[2])
                {
                    ((Menu)game[23]).relayout();
                    ((boolean[])game[0])[2] = false;
                }
                ((Menu)game[23]).paint(g, 0, 0);
                return;
            }
            break;

        default:
            if (game[22] != null)
            {
                if (((boolean[])game[0])[2])
                {
                    ((Menu)game[22]).relayout();
                    ((boolean[])game[0])[2] = false;
                }
                ((Menu)game[22]).paint(g, 0, 0);
            }
            break;
        }
    }

    /** Forwards key events to the topmost menu */
    public static final void handleInput(Object[] game, int key, int evt)
    {
        // Computed before the switch because the close check at the end compares it with 53.
        int digit = keyToDigit(key);

        switch (((int[])game[21])[8])
        {
        case 0:
        case 2:
        case 4:
        case 5:
            break;
        case 1:
            if (game[23] != null)
            {
                ((Menu)game[23]).handleKey(key, evt);
            }
            break;
        default:
            ((Menu)game[22]).handleKey(key, evt);
            break;
        }

        // Runs after the key has been passed to the current menu. It opens the error menu with
        // text 13, which sets the step to 1. Because the close check below needs key 1 or digit
        // 53, this same event cannot close it again.
        if (evt == 3 && key == 11)
        {
            showErrorScreen(game, localizedStrings[18], localizedStrings[13]);
        }

        // close the error screen on key 1 or '5'
        if (((int[])game[21])[8] == 1 && (evt == 3 && key == 1
                || evt == 0 && digit == 53))
        {
            ((int[])game[21])[8] = 4;
        }
    }

    /**
     * The given Style becomes the extra item that showMessageScreen adds to its messages.
     */
    public static void setListener(Style imgLink)
    {
        exitScreen = imgLink;
    }

    /**
     * Builds a new main menu in game[22] with keyCodes[1] set to 11. It holds an optional title
     * label, the exitScreen item when one is set, and the subtext. It then raises the relayout
     * flag and shows the menu through GameScreen.
     */
    private static void showMessageScreen(Object[] game, String text, String subtext)
    {
        ((boolean[])game[0])[2] = true;
        game[22] = new Menu();
        ((Menu)game[22]).configure(1, 2, 3);
        ((Menu)game[22]).setMode(2);
        ((Menu)game[22]).keyCodes[1] = 11;
        if (text != null && text != "")
        {
            ((Menu)game[22]).addLabel(text, (Image)null, 1);
        }

        if (exitScreen != null) ((Menu)game[22]).addItem(0, 1, null, exitScreen, 0);
        ((Menu)game[22]).addItem(1, 1, subtext, (Style)null, 0);
        ((GameScreen)game[24]).showMenu(-1, (Menu)game[22]);
    }

    /**
     * Sets the step to 1 first. From then on update() stops polling, handleInput sends keys to
     * game[23], and render paints the new error menu.
     */
    private static void showErrorScreen(Object[] game, String text, String subtext)
    {
        ((int[])game[21])[8] = 1;
        ((boolean[])game[0])[2] = true;
        game[23] = new Menu();
        ((Menu)game[23]).configure(1, 2, 0);
        ((Menu)game[22]).setMode(2);

        ((GameScreen)game[24]).configureMenu(-1, (Menu)game[23], 1, 2, 0);
        ((GameScreen)game[24]).setMenuFocus((Menu)game[23], 1, 0);

        // The title label is added only for a non-null title. The subtext is always added as a
        // single item.
        if (text != null && text != "")
        {
            ((GameScreen)game[24]).addMenuLabel(-1, (Menu)game[23], text, (Image)null, 1);
        }

        ((GameScreen)game[24]).addMenuItem(-1, (Menu)game[23], 0, 1, subtext, null, null, 0);
        ((GameScreen)game[24]).showMenu(-1, (Menu)game[23]);
    }

    /** Builds notices on new avatars, levels, achievements and items */
    private static void buildRosterNotices(Object[] game)
    {
        // getPlayers turns the old (game[26]) and new (game[25]) avatar vectors into arrays.
        // Notices are added to game[27] in pairs: the text, then an Integer with the avatar's
        // team.
        Avatar[] old = getPlayers((Vector)game[26]);
        Avatar[] neww = getPlayers((Vector)game[25]);

        // The number of item slots checked in each of the nine categories. Category 5, for
        // example, is checked for items 0 to 13.
        int[] maxItems = {9, 8, 10, 10, 6, 14, 10, 5, 9};

        // The vector is reused and emptied, so game[27] only ever holds the notices from the
        // latest party reply.
        if ((Vector)game[27] == null)
        {
            game[27] = new Vector();
        }
        else
        {
            ((Vector)game[27]).removeAllElements();
        }

        for (int i = 0; i < neww.length; ++i)
        {
            String name = neww[i].getName();
            // Avatars are matched by name. An index of -1 means the avatar was not in the old
            // list, and only a single "new avatar" notice is made for it.
            int o = -1;
            for (int ii = 0; ii < old.length; ++ii)
            {
                if (name.equals(old[ii].getName()))
                {
                    o = ii;
                    break;
                }
            }
            if (o < 0)
            { // new avatar in home
                String buf = formatText(localizedStrings[14], new String[] { name, });

                ((Vector)game[27]).addElement(buf);
                ((Vector)game[27]).addElement(new Integer(neww[i].getTeam()));
            }
            else
            {
                // check level increase
                int diff;
                // diff holds the new level, and that value is passed as the third format argument.
                // A rise from level 3 to 5 gives the arguments {name, name, "5"}.
                if ((diff = neww[i].getLevel()) > old[o].getLevel())
                {
                    String buf = formatText(localizedStrings[15],
                              new String[]  { name, name, diff + "",});

                    ((Vector)game[27]).addElement(buf);
                    ((Vector)game[27]).addElement(new Integer(neww[i].getTeam()));
                }

                // check achievements
                Vector cn = neww[i].getAchievements();
                Vector co = old[o].getAchievements();
                // The new achievement list is expected to extend the old one, so only entries from
                // index co.size() onward are reported. Old 2 and new 4 report indices 2 and 3.
                if (cn.size() > co.size())
                {
                    for (int ii = co.size(); ii < cn.size(); ++ii)
                    {
                        Achievement a = (Achievement)cn.elementAt(ii);
                        String buf = formatText(localizedStrings[16],
                                  new String[]  { name, a.getName(),});

                        ((Vector)game[27]).addElement(buf);
                        ((Vector)game[27]).addElement(new Integer(neww[i].getTeam()));
                    }
                }

                // check all items
                int team = neww[i].getTeam();
                // Team 0 skips categories 2 and 3, and team 1 skips categories 0 and 1. Other team
                // values check all nine.
                for (int cat = 0; cat <= 8; ++cat)
                {
                    if (team == 0 && (cat == 2 || cat == 3)) continue;
                    if (team == 1 && (cat == 0 || cat == 1)) continue;
                    for (int n = 0; n < maxItems[cat]; ++n)
                    {
                        // A notice is made only for an item the new avatar has and the old one
                        // lacked. Items that were lost make no notice.
                        if (!old[o].hasItem(cat, n)
                                && neww[i].hasItem(cat, n))
                        {
                            String buf = formatText(localizedStrings[17],
                                      new String[]  { name, readString(ItemTable.items[cat][n][3]),});

                            ((Vector)game[27]).addElement(buf);
                            ((Vector)game[27]).addElement(new Integer(neww[i].getTeam()));
                        }
                    }
                }
            }
        }
    }

    /** Builds notices on changed status texts */
    private static void buildProfileNotices(Object[] game)
    {
        Avatar[] old = getPlayers((Vector)game[26]);
        Avatar[] neww = getPlayers((Vector)game[25]);

        // Cleared and refilled on each call. Entries come in pairs: the text, then an Integer with
        // the team.
        if ((Vector)game[28] == null)
        {
            game[28] = new Vector();
        }
        else
        {
            ((Vector)game[28]).removeAllElements();
        }

        for (int i = 0; i < neww.length; ++i)
        {
            String name = neww[i].getName();
            int o = -1;
            for (int ii = 0; ii < old.length; ++ii)
            {
                if (name.equals(old[ii].getName()))
                {
                    o = ii;
                    break;
                }
            }
            // A new avatar is always listed, even when its status text is empty.
            if (o < 0)
            { // new avatar in home
                ((Vector)game[28]).addElement(name + " : " + neww[i].getStatusText());
                ((Vector)game[28]).addElement(new Integer(neww[i].getTeam()));
            }
            else
            {
                String mCn = neww[i].getStatusText();
                String mCo = old[o].getStatusText();
                // A known avatar is listed only when its status changed to a non-empty text, so a
                // status that was cleared makes no notice.
                if (!mCn.equals(mCo) && !mCn.equals(""))
                { // not blank and different
                    ((Vector)game[28]).addElement(name + " : " + mCn + "\\n");
                    ((Vector)game[28]).addElement(new Integer(neww[i].getTeam()));
                }
            }
        }
    }

    /**
     * Returns null until the first party reply has been handled.
     */
    public static final Vector getRosterNotices(Object[] game)
    {
        return (Vector)game[27];
    }

    public static final Vector getProfileNotices(Object[] game)
    {
        return (Vector)game[28];
    }

    /**
     * The text stays in game[18] until the next collectMessages call. That call adds it under the
     * name of the avatar in game[19] and then clears the slot.
     */
    public static final void setPendingMessage(Object[] game, String msg)
    {
        game[18] = msg;
    }

    /** Collects new messages posted by the avatars, keeping the last 16 */
    private static void collectMessages(Object[] game)
    {
        // Old avatars come from game[29], which handleResponse fills together with game[26].
        Avatar[] old = getPlayers((Vector)game[29]);
        Avatar[] neww = getPlayers((Vector)game[25]);

        if ((Vector)game[31] == null)
        {
            // Created once and kept between calls as a rolling log. Only clearMessages removes it.
            game[31] = new Vector(16);
        }

        Vector newMsgs = new Vector(16);

        for (int i = 0; i < neww.length; ++i)
        {
            Avatar avatar = neww[i];
            String name = avatar.getName();
            // Set to true for an avatar with messages that has no name match in old. All of that
            // avatar's messages are then taken as new.
            boolean added = true;

            new StringBuffer().append("Processing avatar: ").append(name).toString();

            if (avatar.hasMessages())
            {
                for (int a2 = 0; a2 < old.length; ++a2)
                {
                    Avatar avatar2 = old[a2];
                    if (avatar.getName().equals(avatar2.getName()))
                    {
                        added = false;
                        String[] msg = avatar.getMessages();
                        String[] msgO = avatar2.getMessages();
                        // Reads indexes 0 to 2, so getMessages must return at least three entries.
                        // Each message is compared only with the old avatar's first message. The
                        // loop stops at the first one that is not new, so old messages further
                        // down the list are never repeated.
                        for (int m = 0; m < 3; ++m)
                        {
                            boolean isNew = false;
                            // A message counts as new when it is non-empty and differs from the
                            // old first message. The check below can turn that back.
                            if (msg[m] != null && !msg[m].equals("") && !msg[m].equals(msgO[0]))
                            {
                                isNew = true;
                                // same length with 'x' characters: a masked copy of the old message
                                if (msgO[0] != null && msg[m].length() == msgO[0].length()
                                        && msg[m].indexOf('x') != -1)
                                {
                                    isNew = false;
                                    // A same-length message that contains 'x' is not new when
                                    // every position matches the old text or holds 'x'. With old
                                    // "hello", the text "hxllo" is not new, but "hxlly" is,
                                    // because of the 'y'.
                                    for (int c = 0; c < msg[m].length(); ++c)
                                    {
                                        if (msg[m].charAt(c) != msgO[0].charAt(c) && msg[m].charAt(c) != 'x')
                                        {
                                            isNew = true;
                                            break;
                                        }
                                    }
                                }

                                if (isNew)
                                {
                                    new StringBuffer().append("Avatar ").append(name).append(
                                        " posted a new message: ").append(msg[m]).toString();

                                    newMsgs.addElement(name + ": " + msg[m]);
                                }
                            }
                            if (!isNew) break; // only look into the next message if the previous was also new
                        }
                    }
                }

                // A newly seen avatar has all its non-empty messages added, in the order they are
                // stored.
                if (added)
                { // the avatar has just been added => add ALL messages
                    String[] msg = avatar.getMessages();
                    for (int a = 0; a < msg.length; ++a)
                    {
                        if (msg[a] != null && !msg[a].equals(""))
                        {
                            new StringBuffer().append("Avatar ").append(name).append(
                                " posted a new message: ").append(msg[a]).toString();

                            newMsgs.addElement(name + ": " + msg[a]);
                        }
                    }
                }
            }
        }
        // newMsgs is a queue: copy messages from the end
        while (newMsgs.size() > 0)
        {
            // Takes from the end of newMsgs, so the log gets the collected messages in reverse
            // order. The pending message from game[18] is added after them, and the log is then
            // cut to its last 16 entries: with 20 entries, the first 4 are removed.
            int n = newMsgs.size() - 1;
            ((Vector)game[31]).addElement(newMsgs.elementAt(n));
            newMsgs.removeElementAt(n);
        }
        // copy the currently just-posted message
        if ((String)game[18] != null)
        {
            ((Vector)game[31]).addElement(((Avatar)game[19]).getName() + ": " + (String)game[18]);
            game[18] = null;
        }
        // keep the last 16 elements only
        while (((Vector)game[31]).size() > 16)
        {
            ((Vector)game[31]).removeElementAt(0);
        }

        ((Vector)game[31]).toString();
    }

    public static final Vector getMessages(Object[] game)
    {
        return (Vector)game[31];
    }

    public static final void clearMessages(Object[] game)
    {
        game[31] = null;
    }

    /**
     * Fills the slots with offline defaults. With level0 true, game[9] and game[15] become "-".
     * Otherwise game[9] is left null and game[15] is not changed.
     */
    public static final void reset(Object[] game, boolean level0)
    {
        game[9] = null;
        if (level0)
        {
            game[9] = "-";
            game[15] = "-";
        }
        game[12] = "-";
        game[13] = readString(3);
        ((int[])game[21])[3] = 1234;
        ((int[])game[21])[6] = 1;
        ((int[])game[21])[7] = 0;
        ((int[])game[21])[4] = 0;
        ((int[])game[21])[5] = 0;
        game[25] = new Vector();
        // Each avatar built from Tuning starts with 10000 coins and a "scr" of 1000. Attributes 5
        // to 24 get the value of Utils.nextRandom(3).
        for (int i = 0; i < Tuning.avatarNames.length; ++i)
        {
            Avatar p = Avatar.create(Tuning.avatarNames[i], Tuning.avatarSkins[i]);
            p.setCoins(10000);
            p.properties.put("scr", new Integer(1000));
            for (int j = 5; j < 25; ++j)
            {
                p.setAttribute(j, Utils.nextRandom(3));
            }
            ((Vector)game[25]).addElement(p.toHashtable());
        }
        // A new preferences table with the keys "sc", "le", "nt" and "ac", each set to 1.
        game[3] = new Hashtable();
        ((Hashtable)game[3]).put("sc", new Integer(1));
        ((Hashtable)game[3]).put("le", new Integer(1));
        ((Hashtable)game[3]).put("nt", new Integer(1));
        ((Hashtable)game[3]).put("ac", new Integer(1));

        game[4] = null;

        // Cleared so that the trophy texts from a previous reply are not shown after the reset.
        cacheA = null;
        cacheB = null;
        game[33] = null;
        ((boolean[])game[0])[0] = true;
    }

    /**
     * Reads the redraw flag and clears it, so each request for a redraw is reported to one caller
     * only.
     */
    public static final boolean takeRedrawFlag(Object[] game)
    {
        boolean r = ((boolean[])game[0])[0];
        ((boolean[])game[0])[0] = false;
        return r;
    }
}
