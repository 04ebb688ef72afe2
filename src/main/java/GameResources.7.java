/*
 * Static helpers that read and update one shared Object[] game state, whose slots hold typed
 * arrays, tables, strings and avatars at fixed indexes. Menu code decodes flag tables from the
 * byte blob in game[7] and keeps a history stack in game[5], whose depth is game[10][6];
 * handleSelection pushes to it and pops from it before notifying the listener in game[16]. The
 * request methods queue a sequence of ids in game[20], set state game[21][8] to 3 and reset cursor
 * game[21][9]. writeState and readState serialize the same fields in the same order, so any change
 * to one must be mirrored in the other. The hot text fields are shared by all callers through
 * static state.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * All members shown are static and work only on the arrays and tables passed in or on static
 * fields; no instance state is used.
 */
public final class GameResources extends FullCanvas implements PlayerListener {
    private static Image frameImage;
    private static Image iconImage;
    private static Hashtable cache;
    private static Font font;
    private static boolean initialized;
    private static byte[] buffer;
    private static String[][] infoTexts;
    private static Hashtable actionNames;
    public static int[] categories;
    public static byte flagBits;
    public static Vector partyList;
    private static Style heroAltSprite;
    private static Style arrowSprite;
    private static Style arrowAltSprite;
    private static Style cursorExtraSprite;
    public static Style activeRoot;
    private static Style fallbackRoot;
    private static Graphics currentGraphics;
    private static String hotCode;
    /**
     * hotLink and hotLabel start as empty strings, so hasBothTexts is false until both have been
     * set to non-empty values.
     */
    private static String hotLink = "";
    private static String hotLabel = "";
    /**
     * cacheA and cacheB go into the save table only when non-null, and readState replaces them,
     * with null if the keys are absent.
     */
    private static Hashtable cacheA;
    private static Hashtable cacheB;

    /**
     * Reads h entries of a 4-byte id followed by a kind byte, starting at p.
     * Kinds 2 and 3 produce a single sprite, otherwise one image per entry is loaded.
     * Returns the offset after the last entry.
     */
    public static int readImages(byte[] data, int p, int h, Image[][] images, Style[] sprites) {
        // Both outputs are cleared first, so when every id is -1 the caller gets two nulls and
        // only the returned offset moves, by 5 bytes per entry (h=2 gives p+10).
        images[0] = null;
        sprites[0] = null;
        int[] ids = new int[h];
        byte[] kinds = new byte[h];
        boolean sprite = false;
        boolean byId = false;
        for (int i = 0; i < h; i++) {
            // Big-endian 32-bit id; the bytes FF FF FF FF give -1, which counts as "no id".
            ids[i] = ((data[p++] & 255) << 24) | ((data[p++] & 255) << 16) | ((data[p++] & 255) << 8) | (data[p++] & 255);
            byId |= ids[i] != -1;
            kinds[i] = data[p++];
            // A single kind 2 or 3 anywhere turns the whole set into one Style built from all h
            // ids, and then no Image array is made.
            sprite |= (kinds[i] == 2) || (kinds[i] == 3);
        }
        if (byId) {
            if (sprite) {
                sprites[0] = new Style(Style.load(ids, false), true);
            } else {
                images[0] = new Image[h];
                for (int i2 = 0; i2 < h; i2++) {
                    images[0][i2] = null;
                    // Kind 0 comes from getImage and kind 1 from Style.loadImage; any other kind
                    // leaves its slot null.
                    if (kinds[i2] == 0) {
                        images[0][i2] = getImage(ids[i2]);
                    } else if (kinds[i2] == 1) {
                        images[0][i2] = Style.loadImage(ids[i2], 0, 65536);
                    }
                }
            }
        }
        return p;
    }

    public static final void readColumnFlags(Object[] game, int menuID) {
        byte[] data = (byte[]) game[7];
        // The offset comes from the short table game[2], at base game[10][2] plus the id relative
        // to game[10][3]; for example base 40, first id 10 and menuID 12 read entry 42.
        int itemData = ((short[]) game[2])[((int[]) game[10])[2]+(menuID-((int[]) game[10])[3])];
        // The first byte is an unsigned count, so a menu can hold 0 to 255 flags.
        short[] flags = new short[data[itemData++]&0xFF];
        for(int i=0;i<flags.length;i++){
            flags[i] = (short)(data[itemData++]&0xFF);
            // Masking gives values 0 to 255, and 255 is mapped to -1 as the "no value" sentinel.
            if(flags[i]==255){
                flags[i]=-1;
            }
        }
        ((short[][])game[13])[menuID-((int[]) game[10])[3]] = flags;
    }

    public static final void readPairFlags(Object[] game, int menuID) {
        byte[] data = (byte[]) game[7];
        // The pair table comes after the column entries, offset by game[10][4], with ids taken
        // relative to game[10][5]; exactly two bytes are read.
        int itemData = ((short[]) game[2])[((int[]) game[10])[2]+((int[]) game[10])[4]+menuID-((int[]) game[10])[5]];
        short[] flags = new short[2];
        flags[0] = (short)(data[itemData++]&0xFF);
        flags[1] = (short)(data[itemData]&0xFF);
        if(flags[0]==255){
            flags[0]=-1;
        }
        if(flags[1]==255){
            flags[1]=-1;
        }
        ((short[][])game[14])[menuID-((int[]) game[10])[5]] = flags;
    }

    public static final void handleSelection(Object[] game, int command) {
        // The previous command is the top of the history stack, or -1 when the stack is empty.
        short previousCommand = -1;
        if (((int[]) game[10])[6] > 0) {
            previousCommand = ((short[]) game[5])[((int[]) game[10])[6] - 1];
        }
        if (command != -1) {
            // -2 re-enters this method with the first entry of game[3], so a select runs without
            // user input; an empty or null list does nothing.
            if (command == -2) {
                // forces an automatic select
                if (((short[]) game[3]) != null && ((short[]) game[3]).length > 0) {
                    handleSelection(game, ((short[]) game[3])[0]);
                }
            } else if (command == -3) {
                // returns to the last menu
                ((boolean[]) game[0])[0] = false;
                ((int[]) game[10])[1] = previousCommand;
                ((int[]) game[10])[6]--;
            } else if (command >= 0) {
                // A non-negative command indexes the mapping game[1]. Out-of-range commands and -1
                // entries change nothing, but the listener below is still called with them.
                if (command < ((short[]) game[1]).length) {
                    short index = ((short[]) game[1])[command];
                    if (index != -1) {
                        ((boolean[]) game[0])[0] = true;
                        ((int[]) game[10])[1] = index;
                        // When hasMoreSteps is true, the menu's selectedIndex is stored per step
                        // in game[9], so the cursor can be restored on return.
                        if (hasMoreSteps(game, ((int[]) game[10])[0])) {
                            ((byte[]) game[9])[((int[]) game[10])[0]] = (byte)((Menu) game[11]).selectedIndex;
                        }
                        // is the command the same as the previous?
                        if (previousCommand == index) {
                            ((boolean[]) game[0])[0] = false;
                            ((int[]) game[10])[6]--;
                        } else if (((boolean[]) game[0])[1]) {
                            ((short[]) game[5])[((int[]) game[10])[6]++] = (short)((int[]) game[10])[0];
                        }
                    }
                }
                ((GameListener) game[16]).onCommand(((int[]) game[10])[0], command);
            }
        }
    }

    public static final void releaseItem(Object[] game, int command) {
        // The slot is nulled after dispose, so a second call for the same command does nothing.
        if (((Menu[]) game[15])[command] != null) {
            ((Menu[]) game[15])[command].dispose();
            ((Menu[]) game[15])[command] = null;
        }
    }

    public static final int getProgressPercent(Object[] game) {
        // -1 means progress is not being tracked, because game[0][2] is false.
        int percent = -1;
        if (((boolean[]) game[0])[2]) {
            // game[10][11] is the share of the bar kept for the second phase; the first phase
            // fills 0 to 100 minus that share.
            int startShift = (100 - ((int[]) game[10])[11]);
            if (((boolean[]) game[0])[3]) {
                // Second phase: with share 40, step 3 of 6 gives 60 + 3*40/6 = 80.
                percent = startShift + ((((int[]) game[10])[8] * ((int[]) game[10])[11]) / ((int[]) game[10])[7]);
            } else {
                // First phase: 3 of 6 with share 40 gives 3*60/6 = 30.
                percent = (((int[]) game[10])[8] * startShift) / ((int[]) game[10])[7];
                // At the last step the bar jumps to 100 only when Style has nothing pending;
                // otherwise it stays at the phase limit, 60 here.
                if (((int[]) game[10])[8] == ((int[]) game[10])[7] && Style.getPendingCount() == 0) {
                    percent = 100;
                }
            }
        }
        return (percent);
    }

    private static String describeState(Hashtable table) {
        // Concatenates the inventory size and each property in a fixed order with no separators; a
        // missing key makes the Integer cast throw.
        String s = "";
        Vector vec = (Vector) (table.get("inv"));
        s = s + "" + vec.size();
        Hashtable props = (Hashtable) (table.get("props"));
        s = s + ((Integer) (props.get("gen"))).toString();
        s = s + ((Integer) (props.get("cig"))).toString();
        s = s + ((Integer) (props.get("sfg"))).toString();
        s = s + ((Integer) (props.get("sc"))).toString();
        s = s + ((Integer) (props.get("ss"))).toString();
        s = s + ((Integer) (props.get("ps"))).toString();
        s = s + ((Integer) (props.get("st"))).toString();
        s = s + ((Integer) (props.get("hr"))).toString();
        s = s + ((Integer) (props.get("ht"))).toString();
        s = s + ((String) props.get("gr"));
        s = s + ((String) props.get("ta"));
        s = s + ((Integer) (props.get("scr"))).toString();
        return (s);
    }

    public static final int getTotalTicks(Object[] game) {
        // Ticks are the sum of two counters, but addTicks only ever adds to game[21][7].
        return ((int[]) game[21])[7]+((int[]) game[21])[10];
    }

    public static String getMainText() {
        return (hotCode);
    }

    public static String getSecondaryText() {
        return (hotLabel);
    }

    public static String getPrimaryText() {
        return (hotLink);
    }

    public static boolean hasTexts() {
        return (hasBothTexts());
    }

    public static boolean hasBothTexts() {
        // hotCode is not checked; both label and link must be non-null and non-empty.
        return (hotLabel != null && !hotLabel.equals("") && hotLink != null && !hotLink.equals(""));
    }

    public static final boolean hasAnyEntry(Object[] game) {
        // Row 0 is skipped; returns true when any later row has a non-empty second column, so
        // false right after resetPartial.
        for(int i=1;i < ((String[][])game[2]).length;i++){
            if(!((String[][])game[2])[i][1].equals("")){
                return true;
            }
        }
        return false;
    }

    public static final String[][] copyEntries(Object[] game) {
        // Copies rows 1 to 15 into a new 15x2 array, so game[2] needs at least 16 rows, which
        // resetPartial and readState allocate.
        String[][] entries = new String[15][2];
        for(int i=0;i<entries.length;i++){
            entries[i][0] = ((String[][])game[2])[i+1][0];
            entries[i][1] = ((String[][])game[2])[i+1][1];
        }
        return entries;
    }

    public static final void addTicks(Object[] game, int no) {
        ((int[]) game[21])[7]+=no;
    }

    public static final void writeState(Object[] game, DataOutputStream dos) {
        try {
            // In this mode nothing at all is written to the stream.
            if (GameScreen.trialMode && GameScreen.unlocked) {
                return;
            }
            // The completeness flag comes first, so readState knows whether the party block
            // follows.
            boolean complete = isComplete(game);
            dos.writeBoolean(complete);
            dos.writeInt(((int[]) game[21])[6]);
            dos.writeInt(((int[]) game[21])[7]);
            dos.writeInt(((int[]) game[21])[10]);
            dos.writeInt(((int[]) game[21])[11]);
            Hashtable table = new Hashtable();
            table.put("playerAvatar", getAvatarData(game).toHashtable());
            if (cacheA != null) {
                table.put("mTrophyNames", cacheA);
            }
            if (cacheB != null) {
                table.put("mTrophyImageIds", cacheB);
            }
            if (complete) {
                table.put("partyAvatars", ((Vector) (game[25])));
                table.put("partyProperties", ((Hashtable) (game[3])));
                if (((Hashtable) (game[4])) != null) {
                    table.put("leaderBoards", ((Hashtable) (game[4])));
                }
            }
            byte[] bytes;
            // The table is written as a length followed by the encoded bytes, which readState
            // reads back as one block.
            if ((bytes = NetworkClient.encode(table)) != null) {
                dos.writeInt(bytes.length);
                dos.write(bytes, 0, bytes.length);
            }
            if (complete) {
                dos.writeUTF(((String) (game[9])));
                // A null player name is saved as "", so after loading it is never null.
                dos.writeUTF((String) (game[11]) == null ? "" : (String) (game[11]));
                dos.writeUTF((String) (game[12]));
                dos.writeUTF((String) (game[13]));
                dos.writeInt(((int[]) game[21])[3]);
                dos.writeUTF((String) (game[15]));
                // This block exists only when linked is set, so save and load must see the same
                // linked value.
                if (GameScreen.linked) {
                    for (int i = 0; i < ((String[][]) game[2]).length; i++) {
                        dos.writeUTF(((String[][]) game[2])[i][0]);
                        dos.writeUTF(((String[][]) game[2])[i][1]);
                    }
                    if (((Vector) (game[31])) == null) {
                        // A missing list is created empty here, so a count of 0 is written.
                        game[31] = new Vector(16);
                    }
                    // The count is written as one byte, matching readByte in readState.
                    dos.writeByte(((Vector) (game[31])).size());
                    for (Enumeration e = ((Vector) (game[31])).elements(); e.hasMoreElements();) {
                        dos.writeUTF((String) e.nextElement());
                    }
                }
                dos.writeUTF((String) (game[17]));
                dos.writeInt(((int[]) game[21])[4]);
                dos.writeInt(((int[]) game[21])[5]);
            }
            Vector rewards;
            (rewards = getAvatarData(game).getAchievements()).trimToSize();
            int s = rewards.size();
            dos.writeInt(s);
            for (int i = 0; i < s; i++) {
                dos.writeInt(((Integer) (((Hashtable) (rewards.elementAt(i))).get("tag"))).intValue());
            }
        } catch (Throwable t) {
            // Any failure, including I/O errors, is thrown again as rethrow's result; bytes
            // already written stay in the stream.
            throw rethrow(t);
        }
    }

    public static final void readState(Object[] game, DataInputStream dis) {
        try {
            // Fields are read in exactly the order writeState wrote them.
            boolean complete = dis.readBoolean();
            ((int[]) game[21])[6] = dis.readInt();
            ((int[]) game[21])[7] = dis.readInt();
            ((int[]) game[21])[10] = dis.readInt();
            ((int[]) game[21])[11] = dis.readInt();
            byte[] bytes = new byte[dis.readInt()];
            dis.read(bytes, 0, bytes.length);
            Hashtable table = NetworkClient.decode(bytes);
            // getAvatarData creates game[19] if needed, so the addAchievement calls below always
            // have an avatar.
            getAvatarData(game).fromHashtable((Hashtable) (table.get("playerAvatar")));
            cacheA = (Hashtable) (table.get("mTrophyNames"));
            cacheB = (Hashtable) (table.get("mTrophyImageIds"));
            if (complete) {
                game[25] = ((Vector) (table.get("partyAvatars")));
                game[3] = ((Hashtable) (table.get("partyProperties")));
                // leaderBoards may be absent, and then game[4] becomes null.
                game[4] = ((Hashtable) (table.get("leaderBoards")));
                game[9] = dis.readUTF();
                game[11] = dis.readUTF();
                game[12] = dis.readUTF();
                game[13] = dis.readUTF();
                ((int[]) game[21])[3] = dis.readInt();
                game[15] = dis.readUTF();
                if (GameScreen.linked) {
                    // A fresh 16-row array is read, so loading matches only saves made while
                    // game[2] had 16 rows.
                    game[2] = new String[16][2];
                    for (int i = 0; i < ((String[][]) game[2]).length; i++) {
                        ((String[][]) game[2])[i][0] = dis.readUTF();
                        ((String[][]) game[2])[i][1] = dis.readUTF();
                    }
                    game[31] = new Vector(16);
                    byte no = dis.readByte();
                    for (byte i = 0; i < no; i++) {
                        ((Vector) (game[31])).addElement(dis.readUTF());
                    }
                }
                game[17] = dis.readUTF();
                ((int[]) game[21])[4] = dis.readInt();
                ((int[]) game[21])[5] = dis.readInt();
            }
            // Saved trophies are added to the avatar already restored from the table above.
            int trophies = dis.readInt();
            for (int i = 0; i < trophies; i++) {
                ((Avatar) (game[19])).addAchievement(new Achievement(dis.readInt()));
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static final boolean isComplete(Object[] game) {
        // A save counts as complete only when the name in game[9], the party table, the party list
        // and the avatar are all present.
        return (((String) (game[9]) != null) && ((Hashtable) (game[3]) != null) && ((Vector) (game[25]) != null) && ((Avatar) (game[19]) != null));
    }

    public static final void resetPartial(Object[] game) {
        game[17] = "";
        ((long[]) game[32])[0] = 0;
        game[9] = null;
        game[3] = null;
        game[25] = null;
        game[19] = null;
        game[31] = null;
        game[18] = null;
        game[17] = "";
        ((int[]) game[21])[4] = 0;
        ((int[]) game[21])[5] = 0;
        // Sixteen rows of "" keep copyEntries in bounds and make hasAnyEntry false.
        game[2] = new String[16][2];
        for(int i=0;i < ((String[][])game[2]).length;i++){
            for(int j=0;j<2;j++){
                ((String[][])game[2])[i][j] = "";
            }
        }
    }

    public static final void clearTexts(Object[] game) {
        ((long[]) game[32])[0] = 0;
        // hotCode is reloaded through readString(2), while link and label become empty, so
        // hasBothTexts turns false.
        hotCode = readString(2);
        hotLink = "";
        hotLabel = "";
    }

    public static final void setAvatarData(Object[] game, Avatar avatar) {
        game[19] = avatar;
    }

    public static final Avatar getAvatarData(Object[] game) {
        // The avatar is created on first access, so this never returns null.
        if (((Avatar) (game[19])) == null) {
            game[19] = new Avatar();
        }
        return (((Avatar) (game[19])));
    }

    public static final int getPartyCount(Object[] game) {
        return (getPartyAvatars(game).length);
    }

    public static final Avatar[] getPartyAvatars(Object[] game) {
        // The conversion is cached in game[33] and this method never rebuilds it, so later changes
        // to game[25] are not seen while the cache is set.
        if (((Avatar[]) (game[33])) == null) {
            game[33] = toAvatarArray(((Vector) (game[25])));
        }
        return ((Avatar[]) (game[33]));
    }

    private static Avatar[] toAvatarArray(Vector vector) {
        // Without a party list the result is an empty array, so getPartyCount returns 0.
        if (vector == null) {
            return (new Avatar[0]);
        }
        Avatar[] avatars = new Avatar[vector.size()];
        int i = 0;
        for (Enumeration e = vector.elements(); e.hasMoreElements(); i++) {
            avatars[i] = new Avatar();
            avatars[i].fromHashtable((Hashtable) e.nextElement());
        }
        return avatars;
    }

    public static final int getPartyScore(Object[] game) {
        // -1 means no party table is loaded; getLevel uses 0 for the same case.
        return (((Hashtable) (game[3]) != null) ? ((Integer) (((Hashtable) (game[3])).get("sc"))).intValue() : -1);
    }

    public static final int getTurnCount(Object[] game) {
        return (((Hashtable) (game[3]) != null) ? ((Integer) (((Hashtable) (game[3])).get("nt"))).intValue() : -1);
    }

    public static final int getLevel(Object[] game) {
        return (((Hashtable) (game[3]) != null) ? ((Integer) (((Hashtable) (game[3])).get("le"))).intValue() : 0);
    }

    public static final String getPlayerName(Object[] game) {
        return ((String) (game[11]));
    }

    public static final String getPlayerTitle(Object[] game) {
        return ((String) (game[12]));
    }

    public static final String getPlayerGroup(Object[] game) {
        return ((String) (game[13]));
    }

    public static final String getPlayerRegion(Object[] game) {
        return ((String) (game[15]));
    }

    private static String getStateMessage(int urlID) {
        int index;
        // Ids from 100 upward map to urlPaths[id-100], so 103 reads index 3; anything outside
        // gives the fixed error text.
        if ((index = urlID - 100) >= 0 && index < urlPaths.length) {
            return (urlPaths[index]);
        }
        return "getServiceURL: INVALID_STATE_ID";
    }

    public static final void requestSync(Object[] game) {
        // Within 600000 ms (10 minutes) of the last recorded sync, only state 5 is set and no
        // sequence is queued.
        if (System.currentTimeMillis() - ((long[]) game[32])[0] < 600000l) {
            ((int[]) game[21])[8] = 5;
        } else {
            game[20] = (new int[] { 110, 111 });
            ((int[]) game[21])[8] = 3;
            ((int[]) game[21])[9] = 0;
        }
    }

    public static final void requestRefresh(Object[] game) {
        // Replaces any queued sequence and restarts it at cursor 0 in state 3.
        game[20] = new int[] {
                           108, 6, 113, 106,
                           109, 107, 112, 108,
                           114
                       };
        ((int[]) game[21])[8] = 3;
        ((int[]) game[21])[9] = 0;
    }

    public static final void requestLogin(Object[] game, String playerName) {
        ((long[]) game[32])[0] = 0;
        game[11] = (playerName);
        game[20] = (new int[] { 100, 6, 113, 103, 105, 112, 114 });
        ((int[]) game[21])[8] = 3;
        ((int[]) game[21])[9] = 0;
    }

    public static final void requestRegister(Object[] game, String username, String password) {
        ((long[]) game[32])[0] = 0;
        game[11] = (username);
        game[12] = (password);
        // Username and password are kept in game[11] and game[12] for the queued steps.
        game[20] = (new int[] { 101, 6, 113, 108, 107, 112, 114 });
        ((int[]) game[21])[8] = 3;
        ((int[]) game[21])[9] = 0;
    }

    public static final void requestJoin(Object[] game, String invite) {
        ((long[]) game[32])[0] = 0;
        // The invite is stored in game[14] before the three-step sequence is queued.
        game[14] = invite;
        game[20] = (new int[] { 6, 102, 114 });
        ((int[]) game[21])[8] = 3;
        ((int[]) game[21])[9] = 0;
    }

    public static final void requestInvite(Object[] game, String invite) {
        ((long[]) game[32])[0] = 0;
        // The invite goes to game[16], and clearInvite passes null through this same path.
        game[16] = (invite);
        game[20] = (new int[] { 6, 104, 114, 108, 6, 113, 106, 109, 107, 112, 114 });
        ((int[]) game[21])[8] = 3;
        ((int[]) game[21])[9] = 0;
    }

    public static final void clearInvite(Object[] game) {
        // Queues the same sequence as requestInvite, only with game[16] set to null.
        requestInvite(game, null);
    }
}
