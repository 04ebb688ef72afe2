/*
 * Serves as the game's full-screen canvas and a static hub for its resources. It maps digit keys
 * to the characters they cycle through, pulls numbered resources out of bundle files through a
 * packed id, reads record store data back, caches strings and images under tagged integer keys,
 * and builds and rebuilds one media Player as the selected index changes. Most state lives in
 * static fields used through the canvas held in instance, so that field must be set before
 * repaintNow, getCanvasWidth, createPlayer or the marquee drawing runs. The scroll screen keeps
 * its state in an Object array: initScroll sets it up, setScrollOption and requestRedraw feed it,
 * updateScroll steps it and drawScroll paints it.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameResources extends FullCanvas implements PlayerListener {
    private static AppState app;
    /**
     * When true, the next showNotify call is swallowed without starting the app, and the flag is
     * cleared so only one call is skipped.
     */
    private static boolean skipShowNotify;
    private static int firstLabelId;
    private static String firstLabel;
    private static Image firstImage;
    private static int infoTextId;
    private static String infoText;
    private static Image infoImage;
    /**
     * Keys carry a tag in their top byte: 0x0 for a value id, 0x1000000 for its string, 0x2000000
     * for an image and 0x3000000 for a colour, with the caller's key in the low 24 bits.
     */
    private static Hashtable cache;
    private static Font font;
    /**
     * Set only for the span of the synchronous repaint in repaintNow.
     */
    private static boolean initialized;
    private static GameResources instance;
    private static int[] pressedKeys;
    /**
     * Index of the last used slot in pressedKeys rather than a count, so -1 means empty.
     */
    private static int pressedCount;
    private static int softKeyPad;
    private static final String[] contentTypes;
    private static Player player;
    /**
     * playerId and dataIndex keep the last arguments of startPlayer so that setSelectedIndex can
     * rebuild the same player for a new index.
     */
    private static int playerId;
    private static int selectedIndex;
    private static int dataIndex;
    /**
     * Holds the bundle that loadBundle last loaded; extractEntry reads every offset and byte from
     * it.
     */
    private static byte[] buffer;
    private static int languageIndex;
    private static String[] languageCodes;
    /**
     * Maps a language code followed by a decimal resource id to a replacement id for that
     * language.
     */
    private static Hashtable actionNames;
    /**
     * Five tables of ten keys each; tables 0 to 3 are built lazily on first use, and table 4 is
     * rebuilt whenever the language changes.
     */
    private static char[][][] glyphTable;
    /**
     * Language code that table 4 was last built for.
     */
    private static String currentLocale;
    public static int[] sharedTable;
    public static int[] auxTable;
    public static int[] extraTable;
    public static final int[] constTable;
    /**
     * Milliseconds since the scroll screen last settled on a column; it drives the marquee phase
     * of over-wide text in drawScroll.
     */
    private static int scrollTime;
    public static Object[][] labelData;
    private static Sprite spareSprite;
    public static Sprite downSprite;
    public static Sprite activeRoot;
    public static Sprite optionsScreen;
    private static Sprite fallbackRoot;
    private static Sprite reserveSprite;
    public static int cellWidth;
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Returns the characters that a digit key cycles through in the given table, or null for any
     * code other than the ASCII digits.
     */
    public static char[] getKeyChars(int code, int table) {
        if (glyphTable == null) {
            glyphTable = new char[5][][];
        }
        if (glyphTable[table] == null) {
            if (table == 0) {
                glyphTable[0] = new char[][] {
                    {'0'}, {'1'}, {'A','B','C','2'}, {'D','E','F','3'}, {'G','H','I','4'},
                    {'J','K','L','5'}, {'M','N','O','6'}, {'P','Q','R','S','7'},
                    {'T','U','V','8'}, {'W','X','Y','Z','9'}
                };
                // Table 0 adds an underscore after the 1 on key 1.
                glyphTable[0][1] = new char[] {'1', '_'};
            } else if (table == 1) {
                glyphTable[1] = new char[][] {
                    {'0'}, {'1'}, {'A','B','C','2'}, {'D','E','F','3'}, {'G','H','I','4'},
                    {'J','K','L','5'}, {'M','N','O','6'}, {'P','Q','R','S','7'},
                    {'T','U','V','8'}, {'W','X','Y','Z','9'}
                };
                // Table 1 adds a space to key 0 and punctuation to key 1, so it is the only table
                // of 0 to 3 that can type a space.
                glyphTable[1][0] = new char[] {'0', ' '};
                glyphTable[1][1] = new char[] {'1', '.', ',', '?', '!', '\'', '-', '(', ')', ':', ';'};
            } else if (table == 2) {
                // Tables 2 and 3 give each key only its own digit.
                glyphTable[2] = new char[][] {{'0'}, {'1'}, {'2'}, {'3'}, {'4'}, {'5'}, {'6'}, {'7'}, {'8'}, {'9'}};
            } else if (table == 3) {
                glyphTable[3] = new char[][] {{'0'}, {'1'}, {'2'}, {'3'}, {'4'}, {'5'}, {'6'}, {'7'}, {'8'}, {'9'}};
            }
        }
        // table 4 follows the current language and is rebuilt when it changes
        String current = languageCodes[languageIndex];
        if (!current.equals(currentLocale)) {
            currentLocale = current;
            glyphTable[4] = new char[][] {
                {'0'}, {'1'}, {'A','B','C','2'}, {'D','E','F','3'}, {'G','H','I','4'},
                {'J','K','L','5'}, {'M','N','O','6'}, {'P','Q','R','S','7'},
                {'T','U','V','8'}, {'W','X','Y','Z','9'}
            };
            // Each known language code replaces some letter keys with arrays that insert extra
            // letters before the digit; unknown codes keep the plain A to Z layout.
            if (current.equals("de")) {
                glyphTable[4][2] = new char[] {'A','B','C','\u00c4','2'};
                glyphTable[4][6] = new char[] {'M','N','O','\u00d6','6'};
                glyphTable[4][8] = new char[] {'T','U','V','\u00dc','8'};
            } else if (current.equals("fr")) {
                glyphTable[4][2] = new char[] {'A','B','C','\u00c0','\u00c2','\u00c7','2'};
                glyphTable[4][3] = new char[] {'D','E','F','\u00c9','\u00c8','\u00ca','\u00cb','3'};
                glyphTable[4][4] = new char[] {'G','H','I','\u00cf','4'};
                glyphTable[4][6] = new char[] {'M','N','O','\u00d4','6'};
                glyphTable[4][8] = new char[] {'T','U','V','\u00d9','\u00db','\u00dc','8'};
            } else if (current.equals("it")) {
                glyphTable[4][2] = new char[] {'A','B','C','\u00c0','2'};
                glyphTable[4][3] = new char[] {'D','E','F','\u00c8','\u00c9','3'};
                glyphTable[4][4] = new char[] {'G','H','I','\u00cc','4'};
                glyphTable[4][6] = new char[] {'M','N','O','\u00d3','\u00d2','6'};
                glyphTable[4][8] = new char[] {'T','U','V','\u00d9','8'};
            } else if (current.equals("es")) {
                glyphTable[4][2] = new char[] {'A','B','C','\u00c1','2'};
                glyphTable[4][3] = new char[] {'D','E','F','\u00c9','3'};
                glyphTable[4][4] = new char[] {'G','H','I','\u00cd','4'};
                glyphTable[4][6] = new char[] {'M','N','O','\u00d3','6'};
                glyphTable[4][8] = new char[] {'T','U','V','\u00da','\u00dc','8'};
            } else if (current.equals("pt")) {
                glyphTable[4][2] = new char[] {'A','B','C','\u00c3','\u00c2','\u00c1','\u00c0','\u00c7','2'};
                glyphTable[4][3] = new char[] {'D','E','F','\u00ca','\u00c9','3'};
                glyphTable[4][4] = new char[] {'G','H','I','\u00cd','4'};
                glyphTable[4][6] = new char[] {'M','N','O','\u00d5','\u00d3','6'};
                glyphTable[4][8] = new char[] {'T','U','V','\u00da','8'};
            } else if (current.equals("el")) {
                glyphTable[4][0] = new char[] {'\u0398','\u039e','\u03a8','\u03a9','0'};
                glyphTable[4][2] = new char[] {'\u0391','\u0392','\u0393','C','2'};
                glyphTable[4][3] = new char[] {'\u0395','\u0394','\u03a6','D','F','3'};
                glyphTable[4][4] = new char[] {'\u0397','\u0399','G','4'};
                glyphTable[4][5] = new char[] {'\u039a','\u039b','J','L','5'};
                glyphTable[4][6] = new char[] {'\u039c','\u039d','\u039f','6'};
                glyphTable[4][7] = new char[] {'\u03a1','\u03a0','\u03a3','Q','R','S','7'};
                glyphTable[4][8] = new char[] {'\u03a4','U','V','8'};
                glyphTable[4][9] = new char[] {'\u03a7','\u03a5','\u0396','W','9'};
            }
            // This overwrites key 0 for every language, including the Greek layout set above, so
            // the "el" case is restored on the next line with the space added.
            glyphTable[4][0] = new char[] {'0', ' '};
            if (current.equals("el")) {
                glyphTable[4][0] = new char[] {'\u0398','\u039e','\u03a8','\u03a9','0',' '};
            }
            glyphTable[4][1] = new char[] {'1', '.', ',', '?', '!', '\'', '-', '(', ')', ':', ';'};
        }
        // Maps '0' to '9' (codes 48 to 57) onto indexes 0 to 9; for example, code 50 in table 0
        // gives {'A','B','C','2'}.
        return code >= 48 && code <= 57 ? glyphTable[table][code - 48] : null;
    }

    /**
     * Returns record 1 of an existing record store, or null when the store is missing or any step
     * throws.
     */
    public static byte[] loadRecordStore(String name) {
        // The flag is set before the attempt, so it is true even when nothing could be read.
        AppState.recordStoreAccessed = true;
        byte[] data = null;
        try {
            // false means the store is never created here; a missing store throws and falls
            // through to the null result.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            data = rs.getRecord(1);
            rs.closeRecordStore();
        } catch (Exception ignored) {
        }
        return data;
    }

    /**
     * Turns a resource id into its bytes; -1 gives null with no bundle load.
     */
    public static byte[] loadResource(int id) {
        byte[] bytes = null;
        if (id != -1) {
            if (actionNames != null) {
                // Looks up a language override under a key such as "de5" for language "de" and id
                // 5; an override of -1 means the resource does not exist for this language.
                Integer key = (Integer)actionNames.get(new StringBuffer().append(languageCodes[languageIndex]).append(id).toString());
                if (key != null) {
                    id = key.intValue();
                    if (id == -1) {
                        return null;
                    }
                }
            }
            // high 16 bits select the bundle file, low 16 bits the entry inside it
            int count = id >>> 16;
            int index = id & '\uffff';
            String name = new StringBuffer().append("r").append(count).toString();
            // extractEntry reads from buffer, so this call must leave the named bundle's bytes
            // there.
            loadBundle(name);
            bytes = extractEntry(index);
        }
        return bytes;
    }

    /**
     * Treats the int at byte 4 as the entry count and the four-byte slots from byte 8 as each
     * entry's start offset.
     */
    private static byte[] extractEntry(int index) {
        int total = buffer.length;
        int count = readBigInt(4);
        int start = readBigInt(8 + (index << 2));
        int end;
        // The last entry runs to the end of the buffer; every other entry ends where the next one
        // starts. For example, starts of 20 and 50 give entry 0 a length of 30.
        if (index == count - 1) {
            // Despite its name, end holds the entry's length, which is both the array size and the
            // copy count below.
            end = total - start;
        } else {
            end = readBigInt(8 + (index << 2) + 4) - start;
        }
        byte[] result = new byte[end];
        System.arraycopy(buffer, start, result, 0, end);
        return result;
    }

    /**
     * Forces a paint to finish before returning, since serviceRepaints blocks until pending
     * repaints are done, and keeps initialized true only while that paint runs.
     */
    public static void repaintNow() {
        initialized = true;
        instance.repaint();
        instance.serviceRepaints();
        initialized = false;
    }

    /**
     * Every Throwable from the lifecycle callback is swallowed, so a failure in startApp cannot
     * escape to the platform.
     */
    protected final void showNotify() {
        try {
            if (skipShowNotify) {
                skipShowNotify = false;
                return;
            }
            app.startApp();
        } catch (Throwable t) {
        }
    }

    /**
     * Stores up to four cache entries for one key, each under its own tag. For example, key 5 uses
     * 5, 0x1000005, 0x2000005 and 0x3000005. The key must fit in 24 bits, or it would spill into
     * the tag byte.
     */
    public static void cacheImage(int key, int value, Image img, int colour) {
        cache.put(new Integer(0x0 | key), new Integer(value));
        cache.put(new Integer(0x1000000 | key), readString(value));
        // A null image leaves any image already cached under this key in place.
        if (img != null) {
            cache.put(new Integer(0x2000000 | key), img);
        }
        cache.put(new Integer(0x3000000 | key), new Integer(colour));
    }

    public static int getCanvasWidth() {
        return instance.getWidth();
    }

    /**
     * A selectedIndex of 0 or an id of -1 leaves the current player untouched.
     */
    public static void startPlayer(int id, int index) {
        if (selectedIndex != 0 && id != -1) {
            // The old player is closed and released before the new one is prepared, so only one
            // player exists at a time.
            closePlayer((Player)null);
            releasePlayer();
            dataIndex = index;
            player = preparePlayer(id, index, selectedIndex);
            playerId = id;
        }
    }

    /**
     * Picks a string id from a 3 by 5 table: index chooses the row, and the number stored as
     * string 22 chooses the column.
     */
    public static String getLabel(int index) {
        int[][] keys = new int[][] {
            {-1, 7012353, 6946828, 7012354, 7012355},
            {-1, 6946829, 6946828, 7012352, -1},
            {-1, 7012356, 6946828, 7012357, 7012358}
        };
        String value = null;
        String key = getString(22);
        if (key != null) {
            // Integer.parseInt throws if string 22 is not a decimal number, and the column must be
            // within 0 to 4.
            int position = Integer.parseInt(key);
            value = readString(keys[index][position]);
            // A one-character string counts as no label, so the method falls back to the empty
            // string and never returns null.
            if (value != null && value.length() == 1) {
                value = null;
            }
        }
        return value != null ? value : "";
    }

    public static void stopPlayer2() {
        closePlayer((Player)null);
    }

    /**
     * Index 0 releases the player; any other value closes the current player and, if one existed,
     * prepares it again from playerId and dataIndex.
     */
    public static void setSelectedIndex(int value) {
        selectedIndex = value;
        if (value == 0) {
            releasePlayer();
        } else {
            closePlayer(player);
            if (selectedIndex != 0 && player != null) {
                player = preparePlayer(playerId, dataIndex, selectedIndex);
            }
        }
    }

    /**
     * Pausing follows the same rule as showNotify: any Throwable is swallowed.
     */
    protected final void hideNotify() {
        try {
            app.pauseApp();
        } catch (Throwable t) {
        }
    }

    /**
     * Any failure gives null. This includes loadResource returning null, which makes the stream
     * constructor throw.
     */
    private static Player createPlayer(int id) {
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(loadResource(id));
            Player player = Manager.createPlayer(stream, contentTypes[0]);
            // Registers the canvas as listener, so player events reach this class through the
            // PlayerListener interface.
            player.addPlayerListener(instance);
            return player;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Writes the same string slot that cacheImage fills, and refreshes the firstLabel and infoText
     * copies when the key matches their ids.
     */
    public static void cacheString(int key, String value) {
        cache.put(new Integer(0x1000000 | key), value);
        if (firstLabelId == key) {
            firstLabel = value;
        }
        if (infoTextId == key) {
            infoText = value;
        }
    }

    /**
     * Only position 0 does anything: it releases every pressed-key image from index 0 up to
     * pressedCount inclusive, so a pressedCount of 2 releases three, and then marks the list
     * empty.
     */
    public static void releaseImages(int position) {
        if (position == 0) {
            for (int index = 0; index <= pressedCount; ++index) {
                app.releaseImage(pressedKeys[index], 1);
            }
            pressedCount = -1;
        }
    }

    private static Scene dataHolder;
    /**
     * Creates one shared Scene on first call and returns that same object afterwards.
     */
    public static Scene getMenuState() {
        if (dataHolder == null) {
            dataHolder = new Scene();
        }
        return dataHolder;
    }

    /**
     * Lays out the scroll state array: [0] is the redraw flag, [1] holds 16 int slots, [2] is 16
     * column headers, [3] is 7 rows by 16 columns of text, and [4] is a title that the caller must
     * set before drawScroll.
     */
    public static void initScroll(Object[] data) {
        data[0] = new boolean[1];
        data[1] = new int[16];
        ((int[]) data[1])[2] = -1;
        data[3] = new String[7][16];
        data[2] = new String[16];
    }

    /**
     * Returns 4 once the pending key is 5 and 0 otherwise, including frames skipped for lack of
     * time.
     */
    public static final int updateScroll(Object[] data, int elapsed) {
        ((int[]) data[1])[0] += elapsed;
        // A pending redraw rebuilds the soft keys once, then the flag is cleared.
        if (((boolean[]) data[0])[0]) {
            clearSoftKeys();
            setSoftKey(5, 0);
            ((boolean[]) data[0])[0] = false;
        }
        ((int[]) data[1])[3] += elapsed;
        // Time is saved up until at least 16 ms have passed, and at most 333 ms are used in one
        // step, so a long stall cannot throw the slide far.
        if (((int[]) data[1])[3] < 16) {
            return 0;
        }
        elapsed = ((int[]) data[1])[3];
        if (elapsed > 333) {
            elapsed = 333;
        }
        ((int[]) data[1])[3] = 0;
        if (((int[]) data[1])[2] == 5) {
            resetScroll(data);
            return 4;
        }
        // The target x of the current column in 1/256 pixels: multiplication binds tighter than
        // the shift, so column 3 with width 40 gives 120 << 8 = 30720.
        int boundary = ((int[]) data[1])[15] * ((int[]) data[1])[12] << 8;
        // With velocity slot 11 at 0 nothing is sliding, so one held arrow bit acts; resetScroll
        // then clears the bits, so each press acts once.
        if (((int[]) data[1])[11] == 0) {
            scrollTime += elapsed;
            int step = ((int[]) data[1])[14];
            if ((((int[]) data[1])[1] & 4) != 0) {
                ((int[]) data[1])[9] -= step;
                // Bit 4 moves the rows up one step, and the step is undone if the offset would go
                // below 0.
                if (((int[]) data[1])[9] < 0) {
                    ((int[]) data[1])[9] += step;
                }
                resetScroll(data);
            } else if ((((int[]) data[1])[1] & 8) != 0) {
                ((int[]) data[1])[9] += step;
                // Bit 8 moves the rows down one step, and the step is undone if one more row would
                // reach the content height in slot 6 less the visible height in slot 7.
                if (((int[]) data[1])[9] + ((int[]) data[1])[14] >= ((int[]) data[1])[6] - ((int[]) data[1])[7]) {
                    ((int[]) data[1])[9] -= step;
                }
                resetScroll(data);
            } else if ((((int[]) data[1])[1] & 2) != 0 && ((int[]) data[1])[15] < 15) {
                ((int[]) data[1])[15] += 1;
                ((int[]) data[1])[11] = -128000;
                resetScroll(data);
            } else if ((((int[]) data[1])[1] & 1) != 0 && ((int[]) data[1])[15] > 0) {
                ((int[]) data[1])[15] -= 1;
                ((int[]) data[1])[11] = 128000;
                resetScroll(data);
            }
        } else {
            // Pressing the same direction again during a slide snaps straight to the target column
            // and stops.
            if ((((int[]) data[1])[1] & 2) != 0 && ((int[]) data[1])[11] < 0) {
                ((int[]) data[1])[10] = -boundary;
                ((int[]) data[1])[11] = 0;
                scrollTime = 0;
                resetScroll(data);
            } else if ((((int[]) data[1])[1] & 1) != 0 && ((int[]) data[1])[11] > 0) {
                ((int[]) data[1])[10] = boundary;
                ((int[]) data[1])[11] = 0;
                scrollTime = 0;
                resetScroll(data);
            }
            ((int[]) data[1])[10] = ((int[]) data[1])[10] + (((int[]) data[1])[11] * elapsed / 1000);
            if (((int[]) data[1])[11] < 0) {
                // Once the position reaches or passes the target it is clamped there, and both the
                // vertical offset and the marquee clock restart for the new column.
                if (-boundary >= ((int[]) data[1])[10]) {
                    ((int[]) data[1])[10] = -boundary;
                    ((int[]) data[1])[11] = 0;
                    ((int[]) data[1])[9] = 0;
                    scrollTime = 0;
                }
            } else if (-boundary <= ((int[]) data[1])[10]) {
                ((int[]) data[1])[10] = -boundary;
                ((int[]) data[1])[11] = 0;
                ((int[]) data[1])[9] = 0;
                scrollTime = 0;
            }
        }
        updateLayers(elapsed);
        return 0;
    }

    /**
     * Paints the title band, the column headers along the top, and then each column's seven rows
     * under a clip, culling columns whose span lies off screen; navigation arrows are added only
     * while no slide is under way.
     */
    public static final void drawScroll(Object[] data, Graphics g) {
        drawBackground(g);
        drawBackground(g);
        // Slot 10 is in 1/256 pixels, so the shift gives the horizontal pixel offset shared by
        // headers and rows.
        int row = ((int[]) data[1])[10] >> 8;
        int trackY = ((int[]) data[1])[4] + ((int[]) data[1])[14];
        int startY = ((int[]) data[1])[5];
        drawStripes(g, trackY, startY);
        int colW = ((int[]) data[1])[13];
        fillBand(g, ((int[]) data[1])[4]);
        String label = (String) data[4];
        drawText(g, label, centerX(label), ((int[]) data[1])[4], 1);
        int topY = ((int[]) data[1])[4] + colW + 8;
        for (int col = 0; col < 16; col++) {
            int textY = topY - ((int[]) data[1])[13] / 6;
            // Column x is the offset plus an 8 pixel margin plus width times column; a column is
            // drawn only if part of it lies on screen.
            int colX = row + 8 + ((int[]) data[1])[12] * col;
            if (colX + ((int[]) data[1])[12] >= 0 && colX <= screenWidth) {
                label = ((String[]) data[2])[col];
                drawText(g, label, centerX(label) + row + ((int[]) data[1])[12] * col, textY, 1);
            }
        }
        // A non-negative slot 8 limits row drawing to the band from slot 8 down for slot 7 pixels.
        if (((int[]) data[1])[8] > -1) {
            g.setClip(0, ((int[]) data[1])[8], screenWidth, ((int[]) data[1])[7]);
        }
        for (int col = 0; col < 16; col++) {
            int itemY = ((int[]) data[1])[4] + colW + cellWidth + 16;
            if (((int[]) data[1])[8] > 0) {
                // When a row band exists, rows start at its top shifted up by the vertical offset
                // in slot 9.
                itemY = ((int[]) data[1])[8] - ((int[]) data[1])[9];
            }
            int itemX = row + 8 + ((int[]) data[1])[12] * col;
            if (itemX + ((int[]) data[1])[12] >= 0 && itemX <= screenWidth) {
                for (int row2 = 0; row2 < 7; row2++) {
                    String text = ((String[][]) data[3])[row2][col];
                    Object[] font = labelData[1];
                    int maxWidth = screenWidth - 8;
                    int step = ((int[]) data[1])[14];
                    int width = step;
                    // Here height is the width limit (screen width less 8), clampedY is the item
                    // x, clampedX is the item y, and width is the row step.
                    int height = maxWidth;
                    int clampedX = itemY;
                    int clampedY = itemX;
                    Object[] target = font;
                    String line = text;
                    Graphics canvas = g;

                    int cursor;
                    if ((cursor = Menu.textWidth(target, line)) <= height) {
                        // Text that fits is centred vertically in the row step; (width -
                        // textHeight) >> 1 is half the spare height, and anchor 20 is Graphics.TOP
                        // | Graphics.LEFT.
                        Menu.paintText(target, canvas, line, clampedY, clampedX + (width - Menu.textHeight(target) >> 1), 20);
                    } else {
                        // text too wide: pause, scroll left, pause, scroll back
                        int originX = canvas.getClipX();
                        int originY = canvas.getClipY();
                        int clipW = canvas.getClipWidth();
                        int clipH = canvas.getClipHeight();
                        canvas.setClip(clampedY, clampedX, height, instance.getHeight());
                        // The marquee holds for 2000 ms, slides left 1 pixel per 40 ms over the
                        // extra width, holds 2000 ms, then slides back. For an extra of 10:
                        // holdStart 2400, holdEnd 4400, cycle 4800; phase 2200 gives -5, phase
                        // 3000 gives -10, and phase 4600 gives -5.
                        int extra = cursor - height;
                        int holdStart = 2000 + extra * 40;
                        int holdEnd = holdStart + 2000;
                        int cycle = holdEnd + extra * 40;
                        int phase = scrollTime % cycle;
                        if (phase < 2000) {
                            cursor = 0;
                        } else if (phase < holdStart) {
                            cursor = -(phase - 2000) / 40;
                        } else if (phase < holdEnd) {
                            cursor = -extra;
                        } else {
                            cursor = -extra + (phase - holdEnd) / 40;
                        }
                        Menu.paintText(target, canvas, line, clampedY + cursor, clampedX + (width - Menu.textHeight(target) >> 1), 20);
                        canvas.setClip(originX, originY, clipW, clipH);
                    }
                    itemY += ((int[]) data[1])[14];
                    int footerY = screenHeight - softKeyPad;
                    // When the content is taller than the space above the soft keys, rows stop
                    // once the next row would pass the bottom of the clip band.
                    if (((int[]) data[1])[6] + ((int[]) data[1])[14] > footerY && itemY + ((int[]) data[1])[14] > ((int[]) data[1])[8] + ((int[]) data[1])[7]) {
                        break;
                    }
                }
            }
        }
        if (((int[]) data[1])[11] == 0) {
            // The row clip is reset so the arrows can be drawn anywhere.
            g.setClip(0, 0, screenWidth, screenHeight);
            int arrowY = topY + (colW - downSprite.getHeight()) / 2 - 2;
            if (pageWidth(1) == 18) {
                arrowY -= 2;
            }
            // Left and right arrows appear only when a previous or next column exists among 0 to
            // 15.
            if (((int[]) data[1])[15] > 0) {
                drawDirection(g, 8, arrowY, (byte) 1);
            }
            if (((int[]) data[1])[15] < 15) {
                drawDirection(g, screenWidth - activeRoot.getWidth(), arrowY, (byte) 0);
            }
            if (((int[]) data[1])[8] > 0) {
                if (((int[]) data[1])[9] > 0) {
                    drawDirection(g, screenWidth / 2 - optionsScreen.centerOffset(), ((int[]) data[1])[4] + ((int[]) data[1])[13] + ((int[]) data[1])[14], (byte) 2);
                }
                // The down arrow appears while at least two more row steps of content lie below
                // the visible band.
                if (((int[]) data[1])[9] + (((int[]) data[1])[14] << 1) < ((int[]) data[1])[6] - ((int[]) data[1])[7]) {
                    drawDirection(g, screenWidth / 2 - fallbackRoot.centerOffset(), ((int[]) data[1])[8] + ((int[]) data[1])[7], (byte) 3);
                }
            }
        }
    }

    /**
     * In modes 0 to 2, digit keys 2, 6, 4 and 8 map to bits 4, 2, 1 and 8 of slot 1; modes 0 and 2
     * set the bit and mode 1 clears it. Mode 3 stores the raw key as the pending key, and other
     * keys or modes change nothing.
     */
    public static final void setScrollOption(Object[] data, int key, int mode) {
        if (mode == 0 || mode == 1 || mode == 2) {
            int arrow = 0;
            switch (keyToDigit(key)) {
                case 50:
                    arrow = 4;
                    break;
                case 54:
                    arrow = 2;
                    break;
                case 52:
                    arrow = 1;
                    break;
                case 56:
                    arrow = 8;
                    break;
            }
            if (mode == 0 || mode == 2) {
                ((int[]) data[1])[1] |= arrow;
            } else {
                ((int[]) data[1])[1] &= ~arrow;
            }
        } else if (mode == 3) {
            ((int[]) data[1])[2] = key;
        }
    }

    /**
     * Clears the pending key and all held arrow bits, so one input gives one action.
     */
    private static void resetScroll(Object[] data) {
        ((int[]) data[1])[2] = -1;
        ((int[]) data[1])[1] = 0;
    }

    /**
     * The flag is consumed by the next updateScroll, which then rebuilds the soft keys.
     */
    public static final void requestRedraw(Object[] data) {
        ((boolean[]) data[0])[0] = true;
    }
}
