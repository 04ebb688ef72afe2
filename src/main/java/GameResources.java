/*
 * Provides a full-screen canvas that is used as a single shared instance. It forwards key presses,
 * repeats and releases to an AppState engine and draws a left and a right soft-key label over each
 * frame the engine paints. It also keeps the shared static state of the game. Packaged resources
 * are read into one shared buffer that remembers which file it holds, so loading the same file
 * again does no I/O, and strings are read as UTF entries from per-language banks. It also saves
 * record stores and starts or closes audio players. setEngine must run before initialize, which
 * opens resources through the instance and creates the cache and the font that setSoftKey and
 * paint rely on.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameResources extends FullCanvas implements PlayerListener {
    /**
     * Created once by setEngine; the static methods reach the canvas through it, so they require
     * setEngine to have run first.
     */
    private static GameResources instance;
    
    private static AppState app;
    /**
     * Key dispatched when the left soft key (-6) is pressed; -1 means no left label, and then that
     * press dispatches nothing.
     */
    private static int firstLabelId;
    private static String firstLabel;
    private static Image frameImage;
    /**
     * Priority of the key on the left soft key, compared in setSoftKey when a new key wants that
     * side.
     */
    private static int leftPriority;
    /**
     * Key dispatched when the right soft key (-7) is pressed; -1 means no right label.
     */
    private static int rightSoftKey;
    private static String infoText;
    private static Image iconImage;
    private static int rightPriority;
    /**
     * Soft-key data keyed by Integer, with the high byte as a tag: 0x01 marks the label, 0x02 the
     * image and 0x03 the priority, and the low bits hold the key. For example, the label of key 7
     * sits under 0x01000007.
     */
    private static Hashtable cache;
    private static Font font;
    private static boolean initialized;
    private static boolean shown;

    /**
     * Codes of keys currently held, in press order; only slots 0..pressedCount are valid.
     */
    private static int[] pressedKeys;
    /**
     * Index of the last held key, so -1 means that no key is held.
     */
    private static int pressedCount;
    /**
     * Font height plus six pixels of padding, set in initialize; with a 12 pixel font it is 18.
     */
    private static int footerHeight;
    private static final String[] mimeTypes;

    private static Player player;
    private static int playerId;
    private static int selectedIndex;
    private static int dataIndex;
    /**
     * Name of the resource whose bytes are in buffer; it is null while a load is in progress or
     * after a failed load.
     */
    private static String statusText;
    private static byte[] buffer;
    private static String[] localizedStrings;
    private static String[] labels;
    /**
     * Selects the string banks read by readString, which come from files named
     * l<languageIndex>_<bank>.
     */
    private static int languageIndex;
    private static String[] languageCodes;
    /**
     * One row per language, holding the first and third strings that initialize reads for that
     * language.
     */
    private static String[][] infoTexts;

    private static boolean recordsLocked;

    /**
     * Maps a language code joined with an image id to a replacement id, where -1 means no image.
     * It is null when the actions file starts with "void".
     */
    private static Hashtable actionNames;

    private static char[][][] glyphTable;

    private static String currentLocale;

    private static Scene dataHolder;
    /**
     * Parallel tables of 16 slots each, all indexed by the same position.
     */
    public static int[] scores = new int[16];
    public static int[] counts = new int[16];
    public static int[] bests = new int[16];
    public static int[] totals = new int[16];
    public static int[] categories = new int[16];
    public static int[] firstFlags = new int[16];
    public static int[] bonuses = new int[16];

    private static int[] paletteA;
    private static int[] paletteB;

    public static final int[] glyphCodesA;
    public static final int[] glyphCodesB;

    public static boolean dirty;
    public static int doneMask;
    public static int mode;
    public static int lastState;
    public static boolean canContinue;
    public static boolean needsRedraw;
    public static int currentIndex;
    public static boolean hasExtraLayer;
    public static byte flagBits;
    public static int[] bitmask = new int[2];
    public static int selectedIndex2;
    public static int cursorY;
    public static int nextPageId;
    public static int quickDataSection;
    public static int challengeIndex;
    public static boolean dialogOpen = false;
    public static boolean resultReady;
    public static boolean hasExtraSprite = true;
    public static boolean inputLocked;

    private static int[] keyMapA = {6684674, 3014659, 6684673, 6619142};
    private static int[] keyMapB = {6619143, 6422529, 6422530, 6488064, 6488065, 6488066};
    private static int[] keyMapC = {6619144, 6553600, 6553601, 6553602, 6619136};
    /**
     * dirX and dirY are read together: the entry at the same index in each forms one pair.
     */
    private static int[] dirX = {
        0, 1, -1, -1, 0, 1, 0, 0, 4, 1, -1, 1, 2, 1, -1, 3
    };
    private static int[] dirY = {
        0, 0, 2, -1, 0, 3, 0, 0, 2, 0, -1, 0, 3, 0, 2, -1
    };
    public static final int[] hues = {
        0x56D2, 0x5739, 0x573A, 0x56D3, 0x573B
    };
    private static int scrollOffset;
    /**
     * Masking off the sign bit keeps the seed non-negative.
     */
    private static int randSeed = new Random().nextInt() & 2147483647;
    /**
     * deltaX and deltaY give the step for each direction index. With screen y growing downward, 0
     * is up (0,-1), 1 is right, 2 is down and 3 is left, while 4 and 5 repeat up.
     */
    public static final int[] deltaX = {0, 1, 0, -1, 0, 0};
    public static final int[] deltaY = {-1, 0, 1, 0, -1, -1};
    
    private static int[] itemCodes;
    private static int[] infoData;
    private static int[] headerData;
    private static int[] detailData;
    private static int[] itemKinds;

    public static Object[][] labelData;
    public static Vector queueA;
    public static Vector partyList;
    private static String[] currentLines;
    
    private static int[] hitTimes;
    
    public static Style heroSprite;
    private static Style heroAltSprite;
    private static Style headerSprite;
    private static Style detailSprite;
    private static Style bigNumberSprite;
    private static Style buttonSprite;
    private static Style cursorSprite;
    private static Style arrowSprite;
    private static Style arrowAltSprite;
    private static Style cancelSprite;
    private static Style borderSprite;
    private static Style cursorExtraSprite;
    public static Style downSprite ;
    public static Style activeRoot;
    public static Style optionsScreen;
    private static Style fallbackRoot;
    public static Style gameScreen;
    private static Style aboutScreen;
    private static Style badgeSprite;
    private static Style dialogSprite;
    private static Style hintIcon;
    public static int cellWidth;
    public static int screenWidth;
    public static int screenHeight;
    private static int selectedIndex3;
    
    private static int[] bufA = new int[20];
    private static int[] bufB = new int[20];
    private static int[] bufC = new int[20];
    private static int[] bufD = new int[20];
    
    private static Style[] buttons = new Style[20];
    private static int buttonCount;
    private static Image backImage;
    private static Graphics currentGraphics;
    private static String[] digitStrings;
    
    private static String hotCode;
    private static String hotLink = "";
    private static String hotLabel = "";
    
    private static Hashtable cacheA;
    private static Hashtable cacheB;

    /**
     * Starts with room for five held keys and none held.
     */
    public GameResources() {
        pressedKeys = new int[5];
        pressedCount = -1;
    }
    
    private static int[] errorCodes= {2162697, 2162698, 2162700, 2162701, 2162703, 2162705, 2228224, 2228225, 2228226, 2228227, 2228228, 2228229, 2228230, 2228231, 2228232, 2228233, 2228234, 2228235, 2162699, 2162704, -1, 2621442};

    private static String[] serverStrings;
    
    /**
     * Paths are picked by position, so order matters; some paths appear at more than one position.
     */
    private static String[] urlPaths = {
            "/reg/newAccount", "/account/login",
            "/cafe/createCafe", "/avatar/createAvatar",
            "/cafe/joinCafe", "/cafe/joinCafe",
            "/avatar/updateAvatar", "/cafe/getCafe",
            "/avatar/getAvatar", "/stats/reportStats",
            "/stats/getLeaderBoardList", "/stats/getLeaderBoard",
            "/cafe/getTrophyNames", "/misc/getHotChocolate",
            "/account/login"
        };

    private static Style extraStyle;

    /**
     * The key is recorded as held before dispatch, so keyReleased can later find and remove it.
     * The soft keys -6 and -7 dispatch the key assigned to that label with type 3, and nothing
     * when no label is set. Every other key is dispatched with type 0, beside 1 for release and 2
     * for repeat.
     */
    protected final void keyPressed(int keyCode) {
        releaseImages(3);

        // grows the list of held keys when it is full
        if (++pressedCount >= pressedKeys.length) {
            int[] oldPressedKeys = pressedKeys;
            pressedKeys = new int[oldPressedKeys.length + 1];
            System.arraycopy(oldPressedKeys, 0, pressedKeys, 0, oldPressedKeys.length);
        }
        pressedKeys[pressedCount] = keyCode;
        if (keyCode == -6) {
            if (firstLabelId != -1) {
                app.dispatchKey(firstLabelId, 3);
                return;
            }
        } else if (keyCode == -7) {
            if (rightSoftKey != -1) {
                app.dispatchKey(rightSoftKey, 3);
                return;
            }
        } else {
            app.dispatchKey(keyCode, 0);
        }
    }

    public static int getScreenHeight() {
        return instance.getHeight();
    }

    /**
     * State 300 is PREFETCHED, so prefetch runs only when the player is not already in that state.
     * The volume is scaled by 20 before it is given to the volume control, so 3 becomes level 60.
     * Any failure is swallowed, and the player is returned as far as it got, or null if creation
     * threw.
     */
    private static Player startPlayer(int resource, int loops, int volume) {
        Player player = null;
        try {
            player = createPlayer(resource);
            if (player.getState() != 300) {
                player.prefetch();
            }
            player.setLoopCount(loops);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * 20);
            }
            player.start();
        } catch (Exception e) {
        }
        return player;
    }

    public static int getLocaleIndex() {
        return languageIndex;
    }

    public static String getAppProperty2(String key) {
        return AppState.instance.getAppProperty(key);
    }

    public static String[][] getLocaleData() {
        return infoTexts;
    }
    
    /**
     * With one value only the first %U is replaced. With several values, each index i replaces the
     * first %iU, so "Hi %0U and %1U" with A and B gives "Hi A and B". An exception, such as one
     * from a null value array, returns the text as far as it was replaced.
     */
    public static String fillPlaceholders(String text, String[] values) {
        try {
            if (values.length == 1) {
                text = replaceToken(text, "%U", values[0]);
            } else {
                for (int i = 0; i < values.length; i++) {
                    text = replaceToken(text, "%" + i + "U", values[i]);
                }
            }
        } catch (Exception e) {
        }
        return text;
    }

    public static void lockRecords() {
        recordsLocked = true;
    }

    /**
     * Returns null for id -1. Otherwise it looks up the current language code joined with the id,
     * for example "en5", in actionNames. A mapping to -1 means no image, and any other mapping
     * replaces the id that is loaded. Without a mapping, the original id is loaded.
     */
    public static Image getImage(int id) {
        Image image = null;
        if (id != -1) {
            Integer value;
            if (actionNames != null && (value = (Integer) actionNames.get(languageCodes[languageIndex] + id)) != null && (id = value.intValue()) == -1) {
                return null;
            } else {
                byte[] data;
                image = Image.createImage(data = loadResource(id), 0, data.length);
                return image;
            }
        } else {
            return image;
        }
    }

    public static void clearSoftKeys() {
        firstLabelId = -1;
        frameImage = null;
        firstLabel = null;
        rightSoftKey = -1;
        iconImage = null;
        infoText = null;
    }

    public static int getFontHeight() {
        return footerHeight;
    }

    /**
     * Digit, star and pound codes pass through unchanged. Other keys map through their game action
     * to the keypad digit in the same place: fire gives 5, up 2, down 8, left 4 and right 6.
     * Anything else, including a failed lookup, gives 0.
     */
    public static int keyToDigit(int keyCode) {
        if((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND){
        	return keyCode;
        }
        int action = 0;
        try {
            action = instance.getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (action != 0) {
            int digit;
            if (action == FIRE) {
                digit = KEY_NUM5;
            } else if (action == UP) {
                digit = KEY_NUM2;
            } else if (action == DOWN) {
                digit = KEY_NUM8;
            } else if (action == LEFT) {
                digit = KEY_NUM4;
            } else if (action == RIGHT) {
                digit = KEY_NUM6;
            } else {
                digit = 0;
            }
            return digit;
        } else {
            return 0;
        }
    }

    public static int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Reads the priority stored under tag 0x03, so the key must already have an entry in cache.
     */
    public static int getItemValue(int key) {
        return ((Integer) cache.get(new Integer(0x03000000 | key))).intValue();
    }

    /**
     * -1 and -2 are sentinels for null and for the empty string. For example, with languageIndex
     * 0, index 65539 loads file l0_1 and reads entry 3 as one UTF string. Any failure returns
     * null.
     */
    public static String readString(int index) {
        String result = null;
        if (index == -1) {
            return null;
        }
        if (index == -2) {
            return "";
        }
        try {
            // the high half selects the string bank, the low half the entry in it
            int high = index >>> 16;
            int low = index & 65535;
            loadResource("l" + languageIndex + "_" + high);
            byte[] data = extractEntry(low);
            
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            result = stream.readUTF();
            stream.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns true at once when the named file is already in buffer. It sets AppState.busy, and it
     * returns false when the resource does not exist or a read throws.
     */
    private static boolean loadResource(String name) {
        boolean loaded = false;
        if (name.equals(statusText)) {
            loaded = true;
        } else {
            AppState.busy = true;
            statusText = null;
            buffer = null;

            try {
                buffer = new byte[4];
                InputStream stream;
                if ((stream = instance.getClass().getResourceAsStream(name)) != null) {
                    // the first four bytes hold the total length of the file
                    stream.read(buffer, 0, 4);
                    // The length counts the four header bytes, so reading resumes at offset 4. For
                    // example, a header of 100 gives a 100 byte buffer filled at offsets 4 to 99,
                    // while bytes 0 to 3 stay zero.
                    int length = readBigInt(0);
                    int offset = 4;
                    buffer = new byte[length];

                    // A single read may return fewer bytes than asked, so the loop repeats until
                    // the buffer is full.
                    for (; offset < length; offset += stream.read(buffer, offset, length - offset)) {
                    }

                    stream.close();
                    statusText = name;
                    loaded = true;
                }
            } catch (Exception e) {
            }
        }

        return loaded;
    }

    /**
     * softKey 1 forces the left side and any value other than 0 or 1 forces the right. With 0 the
     * side is chosen by priority. Priorities 0 and 1 take the left when it is free, and also when
     * they are lower than leftPriority; in that case the old left key is moved to the right.
     * Otherwise they go right. Any other priority goes right only when the right side is free, or
     * when it is higher than rightPriority, in which case the old right key moves left. Otherwise
     * it goes left.
     */
    public static void setSoftKey(int key, int softKey) {
        String label = (String) cache.get(new Integer(0x01000000 | key));
        Image previewImage = (Image) cache.get(new Integer(0x02000000 | key));
        int softPriority = ((Integer) cache.get(new Integer(0x03000000 | key))).intValue();
        boolean shouldSet = true;
        int oldKey = -1;
        if (softKey == 0) {
            if (softPriority == 0 || softPriority == 1) {
                if (firstLabelId != -1) {
                    if (softPriority < leftPriority) {
                        oldKey = firstLabelId;
                    } else {
                        shouldSet = false;
                    }
                }
            } else if (rightSoftKey == -1) {
                shouldSet = false;
            } else if (softPriority > rightPriority) {
                oldKey = rightSoftKey;
                shouldSet = false;
            }
            // Moving the old key calls back with side 1 or 3, which never reaches this branch
            // again, so the recursion is one level deep.
            if (oldKey != -1) {
                clearSoftKeys();
                if (shouldSet) {
                    setSoftKey(oldKey, 3);
                } else {
                    setSoftKey(oldKey, 1);
                }
            }
        } else if (softKey != 1) {
            shouldSet = false;
        }
        if (shouldSet) {
            firstLabelId = key;
            frameImage = previewImage;
            firstLabel = label;
            leftPriority = softPriority;
        } else {
            rightSoftKey = key;
            iconImage = previewImage;
            infoText = label;
            rightPriority = softPriority;
        }
    }

    /**
     * Closes the current player but keeps the player and its id; releasePlayer also clears both.
     */
    public static void stopPlayer() {
        if (player != null) {
            closePlayer(player);
        }
    }

    /**
     * Marks the canvas as shown and makes this instance the current screen of the midlet.
     */
    public static void setVisible(boolean visible) {
        shown = true;
        Display.getDisplay(AppState.instance).setCurrent(instance);
    }

    public static void setLocaleIndex(int localeIndex) {
        languageIndex = localeIndex;
    }

    /**
     * The engine paints the frame first, so the soft-key labels always sit on top of it. Labels
     * are placed 2 pixels from each side and 2 pixels above the bottom edge. A label image takes
     * priority over its text.
     */
    public final void paint(Graphics graphics) {
        if (initialized) {
            app.drawFrame(graphics);
            Graphics gfx = graphics;
            int width = instance.getWidth();
            int height = instance.getHeight();
            gfx.setClip(0, 0, width, height);
            height -= 2;
            gfx.setFont(font);
            if (firstLabelId != -1) {
                if (frameImage != null) {
                    // Anchoring at height minus the image height puts the image's bottom edge on
                    // the lowered bottom line.
                    gfx.drawImage(frameImage, 2, height - frameImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    // outlined label: black copies around a white one
                    int baseY = height - 1;
                    gfx.setColor(0);
                    gfx.drawString(firstLabel, 2, baseY, Graphics.BOTTOM | Graphics.LEFT);
                    gfx.drawString(firstLabel, 3, baseY - 1, Graphics.BOTTOM | Graphics.LEFT);
                    gfx.drawString(firstLabel, 4, baseY, Graphics.BOTTOM | Graphics.LEFT);
                    gfx.drawString(firstLabel, 3, baseY + 1, Graphics.BOTTOM | Graphics.LEFT);
                    gfx.setColor(0xFFFFFF);
                    gfx.drawString(firstLabel, 3, baseY, Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            if (rightSoftKey != -1) {
                Image image;
                if ((image = iconImage) != null) {
                    gfx.drawImage(image, width - 2 - image.getWidth(), height - image.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    // Same outline as the left label, but right-anchored so the text ends 2 pixels
                    // from the right edge.
                    int offsetX = width - 2;
                    int baseY = height - 1;
                    gfx.setColor(0);
                    gfx.drawString(infoText, offsetX - 1, baseY, Graphics.BOTTOM | Graphics.RIGHT);
                    gfx.drawString(infoText, offsetX, baseY - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    gfx.drawString(infoText, offsetX + 1, baseY, Graphics.BOTTOM | Graphics.RIGHT);
                    gfx.drawString(infoText, offsetX, baseY + 1, Graphics.BOTTOM | Graphics.RIGHT);
                    gfx.setColor(0xFFFFFF);
                    gfx.drawString(infoText, offsetX, baseY, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }
    }
    
    /**
     * Soft keys are not repeated; other keys are dispatched with type 2.
     */
    protected final void keyRepeated(int keyCode) {
        if (keyCode != -6 && keyCode != -7) {
            app.dispatchKey(keyCode, 2);
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
    }

    /**
     * Each slot is overwritten by the slot removed places further on, which closes the gap left by
     * the released key. For example, with A, B and C held and pressedCount at 2, releasing B
     * copies C into slot 1 and pressedCount becomes 1. Releasing a key that is not held changes
     * nothing.
     */
    protected final void keyReleased(int keyCode) {
        int removed = 0;

        // removes the released key from the list of held keys
        for (int index = 0; index <= pressedCount; ++index) {
            if (pressedKeys[index] == keyCode) {
                ++removed;
            }

            if (index + removed <= pressedCount) {
                pressedKeys[index] = pressedKeys[index + removed];
            }
        }

        pressedCount -= removed;
        if (keyCode != -6 && keyCode != -7) {
            app.dispatchKey(keyCode, 1);
        }
    }

    /**
     * Skipped while records are locked unless mode is 1. The store is deleted first, so it ends
     * with at most one record, and null data just removes it. Errors are swallowed.
     */
    public static void saveRecord(String name, byte[] data, int mode) {
        AppState.busy = true;
        if (!recordsLocked || mode == 1) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
            if (data != null) {
                try {
                    RecordStore store = RecordStore.openRecordStore(name, true);
                    store.addRecord(data, 0, data.length);
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Replaces only the first occurrence of the token.
     */
    private static String replaceToken(String text, String token, String value) {
        int indexOf;
        if ((indexOf = text.indexOf(token)) >= 0) {
            return text.substring(0, indexOf) + value + text.substring(indexOf + token.length());
        }
        return text;
    }

    /**
     * Reads four bytes big-endian from buffer, so 00 00 01 00 gives 256.
     */
    private static int readBigInt(int offset) {
        return (buffer[offset] & 255) << 24 | (buffer[offset + 1] & 255) << 16 | (buffer[offset + 2] & 255) << 8 | buffer[offset + 3] & 255;
    }

    /**
     * Later calls keep the same canvas and only replace the engine.
     */
    public static void setEngine(AppState engine) {
        if (instance == null) {
            instance = new GameResources();
        }
        app = engine;
    }

    public static void releasePlayer() {
        closePlayer(player);
        playerId = -1;
        player = null;
    }

    /**
     * Builds the settings labels, the language list, the default language, the image remap table,
     * the soft-key cache and the font. It sets AppState.busy while it reads.
     */
    public static void initialize() {
        AppState.busy = true;
        labels = new String[25];
        
        try {
            InputStream stream;
            // The file p holds pairs of a 1-based key byte and a UTF string, and the end of the
            // file ends the loop.
            if ((stream = instance.getClass().getResourceAsStream("p")) != null) {
                DataInputStream dataStream = new DataInputStream(stream);
                try {while (true) {
                        byte key = dataStream.readByte();
                        String string = dataStream.readUTF();
                        labels[key - 1] = string;
                    }
                } catch (EOFException e) {
                    dataStream.close();
                }
            }
        } catch (Exception e) {
        }

        // Application properties named DCHOC- plus the 1-based index override the values from p.
        for (int i = 1; i <= 25; i++) {
            String prop;
            if ((prop = AppState.instance.getAppProperty("DCHOC-" + i)) != null) {
                labels[i - 1] = prop;
            }
        }

        // reads three entries of each language bank until no further bank exists
        int localeCount = 0;
        Vector list = new Vector();
        // Language 0 is always read. The loop goes on while the next language's bank 0 file
        // exists, and because that check leaves the file in buffer, the next readString(0) skips
        // I/O.
        do {
            languageIndex = localeCount;
            localeCount++;
            list.addElement(readString(0));
            list.addElement(readString(1));
            list.addElement(readString(1507340));
        } while (loadResource("l" + localeCount + "_0"));

        int length = 0;
        int countKeys = 0;
        infoTexts = new String[localeCount][2];
        languageCodes = new String[localeCount];

        // The strings come in threes per language, in read order. The second one is the language
        // code, and the language whose code equals labels[6] becomes the default. The variable
        // length holds that index, or 0 if no code matches.
        for (int i = 0; i < localeCount;) {
            infoTexts[i][0] = (String) list.elementAt(countKeys++);
            languageCodes[i] = (String) list.elementAt(countKeys++);
            if (languageCodes[i].equals(labels[6])) {
                length = i;
            }
            infoTexts[i][1] = (String) list.elementAt(countKeys++);
            i++;
        }
        languageIndex = length;
        actionNames = new Hashtable();

        try {
            // The actions resource holds repeated triples of a UTF code, an int type and an int
            // id, stored under code joined with type. The end of the stream ends reading normally.
            DataInputStream actionsStream = new DataInputStream(new ByteArrayInputStream(loadResource(16973824)));
            try {
                while (true) {
                    String key = actionsStream.readUTF();
                    if ("void".equals(key)) {
                        actionNames = null;
                        break;
                    }
                    int type = actionsStream.readInt();
                    int value = actionsStream.readInt();
                    actionNames.put(key + type, new Integer(value));
                }
            } catch (EOFException e) {
            }
            actionsStream.close();
        } catch (Exception e) {
        }

        cache = new Hashtable();
        firstLabelId = -1;
        rightSoftKey = -1;
        // Monospace face, bold style, small size.
        font = Font.getFont(32, 1, 8);
        footerHeight = font.getHeight() + 2 + 2 + 2;
    }
    
    /**
     * index is 1-based. Index 5 is a list joined by "!.!". Each part i can be replaced by a
     * non-empty property named DCHOC-GMG- plus i, and a property equal to labels[24] turns that
     * part into "none". For example, "a!.!b" with part 1's property equal to labels[24] gives
     * "a!.!none". If every part is "none", or the label is unset, null is returned.
     */
    public static String getString(int index) {
        String value = labels[index - 1];
        if (index == 5) {
            String raw = value;
            value = null;
            if (raw != null) {
                String defaultValue = labels[24];
                boolean allNone = true;
                int count = 0;
                int start = 0;

                int indexOf;
                // Counts the parts: "a!.!b" gives 2, and a trailing separator adds none, so "a!.!"
                // gives 1.
                for (int pos = 0; pos < raw.length(); pos = indexOf + "!.!".length()) {
                    ++count;
                    if ((indexOf = raw.indexOf("!.!", pos)) == -1) {
                        indexOf = raw.length();
                    }
                }

                String[] parts = new String[count];

                for (int i = 0; i < parts.length; ++i) {
                    int next;
                    if ((next = raw.indexOf("!.!", start)) == -1) {
                        next = raw.length();
                    }

                    String part = raw.substring(start, next);
                    String key = "DCHOC-GMG-" + i;
                    String prop;
                    if ((prop = AppState.instance.getAppProperty(key)) != null && !prop.equals("")) {
                        if (prop.equals(defaultValue)) {
                            prop = "none";
                        }
                        part = prop;
                    }

                    if (!part.equals("none") && allNone) {
                        allNone = false;
                    }

                    parts[i] = part;
                    start = next + "!.!".length();
                }

                if (!allNone) {
                    value = parts[0];

                    for (int i = 1; i < parts.length; ++i) {
                        value = value + "!.!" + parts[i];
                    }
                }
            }
        }

        return value;
    }

    /**
     * A null player is ignored and close errors are swallowed, so closing twice does no harm.
     */
    private static void closePlayer(Player player) {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Wraps the bytes loaded for the id in a stream, or returns null for -1.
     */
    public static DataInputStream openStream(int index) {
        // Verifica se o ID não é o inválido (-1)
        if (index != -1) {
            // Chama loadResource e passa para o construtor do DataInputStream
            return new DataInputStream(new ByteArrayInputStream(loadResource(index)));
        }
        return null;
    }

    static {
        glyphCodesA = new int[] {6684685, 6684687, 6684679, 6750208, 6750210, 6750212, 6684679, 6750215, 6750217, 6750219, 6684678, 6684679, 6684678, 6750224, 6684679, 6750226, 6815747, 6684677, 6815750, 6684677, 6684677, 6815754, 6815756, 6815758, 6815760, 6881281, 6881283, 6684677, 6684677, 6881288, 6815745, 6881290};
        glyphCodesB = new int[] {6684684, 6684686, 6684688, 6684689, 6750209, 6750211, 6750213, 6750214, 6750216, 6750218, 6750220, 6750221, 6750222, 6750223, 6881285, 6750225, 6815746, 6815748, 6815749, 6815751, 6815752, 6815753, 6815755, 6815757, 6815759, 6881280, 6881282, 6881284, 6881286, 6881287, 6815744, 6881289};
        paletteA = new int[] {2686976, 2555905, 2490368, 2883588, 3866625, 4194305, 3801088, 3276802, 3473408, 4325378, 3407874, 4128768, 3735552, 2818048, 4194304, 3866624};
        paletteB = new int[] {2621440, 2752512, 2621441, 3014656, 4325376, 3407872, 4259840, 3670018, 3342339, 3997697, 3735553, 3276801, 3801090, 4063232, 4128769, 2949124};
    }
    
    static {
        itemCodes = new int[] {2162697, 2228253, 2359304, 2228233, 2228231, 2359298, 2162713, 2293776, 2228227, 2162715, 2293760, 2293785, 2359299, 2293780, 2162703, 2228228, 2228238, 2293766, 2293778, 2359302, 2293779, 2228240, 2162696, 2293788, 2228249, 2228225, 2293775, 2228246, 2293773, 2162704, 2228243, 2162699, 2228250, 2293786, 2359308, 2162711, 2228255, 2293789, 2228248, 2293767, 2293763, 2228242, 2359311, 2359300, 2162698, 2293769, 2228232, 2359309, 2293764, 2359296, 2162709, 2359297};
        infoData = new int[] {2293783, 2293784, 2162720, 2228230, 2293772, 2293777, 2293770, 2228254, 2162706, 2293782, 2228224, 2162714, 2162705, 2228245, 2293781, 2293787, 2228236, 2228239, 2359301, 2162701, 2162695, 2228241, 2162700, 2228247, 2293774, 2162707, 2228234, 2359310, 2228229, 2359303, 2228244, 2293761, 2162718, 2162702, 2162708, 2228235, 2293762, 2293768, 2228226, 2162710, 2162719, 2228237, 2293765, 2228252, 2228251, 2359307, 2162716, 2359306, 2162717, 2162712, 2359305, 2293771};
        itemKinds = new int[] {2359312, 2686978, 2555906, 4063235, 2818052, 2949122, 3014657, 2818054, 2883590, 3407873, 2949120, 3473409, 2949121, 2883589, 3735554, 2883585};
        detailData = new int[] {2359314, 2686979, 2686977, 3342338, 3801089, 4063234, 4128770, 3145728, 4259841, 3997696, 3342336, 2818049, 3670017, 2883587, 2949123, 3473412};
        headerData = new int[] {2359316, 2686980, 2555907, 4063233, 2949126, 3342337, 2883586, 3342340, 4259842, 2949125, 3670016, 2752513, 2752514, 3276800, 2818051, 2818053};
    }

    static {
        // Lets digit i be taken as digitStrings[i] without building a new String.
        digitStrings = new String[] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    }

    static {
        mimeTypes = new String[] {"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};
        String[] extensions = {".mid", ".wav", ".amr", ".mp3"};
        char[] signChars = {'#', '\u2212', '-'};
    }
    public static int[] sharedTable;
    public static int[] auxTable;
    public static int[] extraTable;
    public static int[] constTable;
    private static Style spareSprite;
    private static Style reserveSprite;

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
        AppState.busy = true;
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
            loadResource(name);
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
            if (shown) {
                shown = false;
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
            player = startPlayer(id, index, selectedIndex);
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
                player = startPlayer(playerId, dataIndex, selectedIndex);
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
            Player player = Manager.createPlayer(stream, mimeTypes[0]);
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
        if (rightSoftKey == key) {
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
                app.dispatchKey(pressedKeys[index], 1);
            }
            pressedCount = -1;
        }
    }
    /**
     * Creates one shared Scene on first call and returns that same object afterwards.
     */
    public static Scene getMenuState() {
        if (dataHolder == null) {
            dataHolder = new Scene();
        }
        return dataHolder;
    }
}
