/*
 * Provides a full-screen canvas that is used as a single shared instance. It forwards key presses,
 * repeats and releases to an AppState engine and draws a left and a right soft-key label over each
 * frame the engine paints. It also keeps the shared static state of the game. Packaged resources
 * are read into one shared buffer that remembers which file it holds, so loading the same file
 * again does no I/O, and strings are read as UTF entries from per-language banks. It also saves
 * record stores and starts or closes audio players. setEngine must run before initialize, which
 * opens resources through the instance and creates the cache and the font that setSoftKey and
 * paint rely on. The card part loads the card screens step by step, builds the chosen game in
 * state[12], deals it or restores its autosave ("sQuicDat" for free play, "sChalDat" for
 * challenges), shows its hint pages and grants the achievements kept in "sParty".
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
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
import javax.microedition.midlet.MIDlet;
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
    private static int leftSoftKey;
    private static String leftLabel;
    private static Image leftImage;
    /**
     * Priority of the key on the left soft key, compared in setSoftKey when a new key wants that
     * side.
     */
    private static int leftPriority;
    /**
     * Key dispatched when the right soft key (-7) is pressed; -1 means no right label.
     */
    private static int rightSoftKey;
    private static String rightLabel;
    private static Image rightImage;
    private static int rightPriority;
    /**
     * Soft-key data keyed by Integer, with the high byte as a tag: 0x01 marks the label, 0x02 the
     * image and 0x03 the priority, and the low bits hold the key. For example, the label of key 7
     * sits under 0x01000007.
     */
    private static Hashtable cache;
    private static Font font;
    private static boolean repainting;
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
    private static int volume;
    private static int loopCount;
    /**
     * Name of the resource whose bytes are in buffer; it is null while a load is in progress or
     * after a failed load.
     */
    private static String bufferName;
    private static byte[] buffer;
    private static String[] localizedStrings;
    private static String[] settings;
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
     * It is null when the overrides file starts with "void".
     */
    private static Hashtable resourceOverrides;

    private static char[][][] glyphTable;

    private static String currentLocale;

    private static Scene menuScene;
    /**
     * Parallel tables of 16 slots each, all indexed by the same position.
     */
    public static int[] scores = new int[16];
    public static int[] counts = new int[16];
    public static int[] wins = new int[16];
    public static int[] totals = new int[16];
    public static int[] categories = new int[16];
    public static int[] perfectFlags = new int[16];
    public static int[] challengeWins = new int[16];

    private static int[] leftStyleIds;
    private static int[] rightStyleIds;

    public static final int[] challengeTextIds;
    public static final int[] challengeTitleIds;

    public static boolean dirty;
    public static int hintsSeenMask;
    public static int mode;
    public static int lastState;
    public static boolean canContinue;
    public static boolean needsRedraw;
    public static int currentIndex;
    public static boolean optionActive;
    public static byte usedOptions;
    public static int[] challengesWon = new int[2];
    public static int selectedChallenge;
    public static int timeLimit;
    public static int challengeGoal;
    public static int savedGameType;
    public static int savedChallenge;
    public static boolean dialogOpen = false;
    public static boolean resultReady;
    public static boolean hasExtraSprite = true;
    public static boolean inputLocked;

    private static int[] menuTextIds = {6684674, 3014659, 6684673, 6619142};
    private static int[] leftLabelIds = {6619143, 6422529, 6422530, 6488064, 6488065, 6488066};
    private static int[] rightLabelIds = {6619144, 6553600, 6553601, 6553602, 6619136};
    /**
     * leftLabelIndexes and rightLabelIndexes are read together: the entry at the same index in each forms one pair.
     */
    private static int[] leftLabelIndexes = {
        0, 1, -1, -1, 0, 1, 0, 0, 4, 1, -1, 1, 2, 1, -1, 3
    };
    private static int[] rightLabelIndexes = {
        0, 0, 2, -1, 0, 3, 0, 0, 2, 0, -1, 0, 3, 0, 2, -1
    };
    public static final int[] achievementIds = {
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
    
    private static int[] cardIds;
    private static int[] dimmedCardIds;
    private static int[] cardBackIds;
    private static int[] dimmedBackIds;
    private static int[] turningBackIds;

    public static Object[][] fonts;
    public static Vector queueA;
    public static Vector partyList;
    private static String[] currentLines;
    
    private static int[] hitTimes;
    
    public static Style optionCursorSprite;
    private static Style downArrowSprite;
    private static Style cursorSprite;
    private static Style goalSprite;
    public static int rowHeight;
    public static int screenWidth;
    public static int screenHeight;
    private static int cursorAnimation;
    
    private static int buttonCount;
    private static Image backImage;
    private static Graphics currentGraphics;
    private static String[] digitStrings;
    
    private static String hotCode;
    private static String hotLink = "";
    private static String hotLabel = "";
    
    private static Hashtable trophyNames;
    private static Hashtable trophyImageIds;

    /**
     * Starts with room for five held keys and none held.
     */
    public GameResources() {
        pressedKeys = new int[5];
        pressedCount = -1;
    }
    
    private static int[] localizedStringIds= {2162697, 2162698, 2162700, 2162701, 2162703, 2162705, 2228224, 2228225, 2228226, 2228227, 2228228, 2228229, 2228230, 2228231, 2228232, 2228233, 2228234, 2228235, 2162699, 2162704, -1, 2621442};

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
        releaseKeys(3);

        // grows the list of held keys when it is full
        if (++pressedCount >= pressedKeys.length) {
            int[] oldPressedKeys = pressedKeys;
            pressedKeys = new int[oldPressedKeys.length + 1];
            System.arraycopy(oldPressedKeys, 0, pressedKeys, 0, oldPressedKeys.length);
        }
        pressedKeys[pressedCount] = keyCode;
        if (keyCode == -6) {
            if (leftSoftKey != -1) {
                app.dispatchKey(leftSoftKey, 3);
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
            if (player.getState() != Player.PREFETCHED) {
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

    public static String getAppProperty(String key) {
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

    /**
     * Lets the memory of the images and pages just dropped go.
     */
    public static void freeResources() {
        System.gc();
    }

    /**
     * Screen graph n: entry n of bundle r1 (0 the framework's, 1 the card game's).
     */
    static byte[] readLevelData(int n) {
        return loadResource(65536 | n);
    }

    public static void lockRecords() {
        recordsLocked = true;
    }

    /**
     * Returns null for id -1. Otherwise it looks up the current language code joined with the id,
     * for example "en5", in resourceOverrides. A mapping to -1 means no image, and any other mapping
     * replaces the id that is loaded. Without a mapping, the original id is loaded.
     */
    public static Image getImage(int id) {
        if (id != -1) {
            Integer value;
            if (resourceOverrides != null && (value = (Integer) resourceOverrides.get(languageCodes[languageIndex] + id)) != null && (id = value.intValue()) == -1) {
                return null;
            } else {
                byte[] data;
                return Image.createImage(data = loadResource(id), 0, data.length);
            }
        } else {
            return null;
        }
    }

    public static void clearSoftKeys() {
        leftSoftKey = -1;
        leftImage = null;
        leftLabel = null;
        rightSoftKey = -1;
        rightImage = null;
        rightLabel = null;
    }

    public static int getFooterHeight() {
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

    public static int getVolume() {
        return volume;
    }

    /**
     * Reads the priority stored under tag 0x03, so the key must already have an entry in cache.
     */
    public static int getSoftKeyPriority(int key) {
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
        if (name.equals(bufferName)) {
            loaded = true;
        } else {
            AppState.busy = true;
            bufferName = null;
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
                    bufferName = name;
                    loaded = true;
                }
            } catch (Exception e) {
            }
        }

        return loaded;
    }

    /**
     * side 1 forces the left side and any value other than 0 or 1 forces the right. With 0 the
     * side is chosen by priority. Priorities 0 and 1 take the left when it is free, and also when
     * they are lower than leftPriority; in that case the old left key is moved to the right.
     * Otherwise they go right. Any other priority goes right only when the right side is free, or
     * when it is higher than rightPriority, in which case the old right key moves left. Otherwise
     * it goes left.
     */
    public static void setSoftKey(int key, int side) {
        String label = (String) cache.get(new Integer(0x01000000 | key));
        Image image = (Image) cache.get(new Integer(0x02000000 | key));
        int priority = ((Integer) cache.get(new Integer(0x03000000 | key))).intValue();
        boolean onLeft = true;
        int oldKey = -1;
        if (side == 0) {
            if (priority == 0 || priority == 1) {
                if (leftSoftKey != -1) {
                    if (priority < leftPriority) {
                        oldKey = leftSoftKey;
                    } else {
                        onLeft = false;
                    }
                }
            } else if (rightSoftKey == -1) {
                onLeft = false;
            } else if (priority > rightPriority) {
                oldKey = rightSoftKey;
                onLeft = false;
            }
            // Moving the old key calls back with side 1 or 3, which never reaches this branch
            // again, so the recursion is one level deep.
            if (oldKey != -1) {
                clearSoftKeys();
                if (onLeft) {
                    setSoftKey(oldKey, 3);
                } else {
                    setSoftKey(oldKey, 1);
                }
            }
        } else if (side != 1) {
            onLeft = false;
        }
        if (onLeft) {
            leftSoftKey = key;
            leftImage = image;
            leftLabel = label;
            leftPriority = priority;
        } else {
            rightSoftKey = key;
            rightImage = image;
            rightLabel = label;
            rightPriority = priority;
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
        if (repainting) {
            app.drawFrame(graphics);
            int width = instance.getWidth();
            int height = instance.getHeight();
            graphics.setClip(0, 0, width, height);
            height -= 2;
            graphics.setFont(font);
            if (leftSoftKey != -1) {
                if (leftImage != null) {
                    // Anchoring at height minus the image height puts the image's bottom edge on
                    // the lowered bottom line.
                    graphics.drawImage(leftImage, 2, height - leftImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    // outlined label: black copies around a white one
                    int baseY = height - 1;
                    graphics.setColor(0);
                    graphics.drawString(leftLabel, 2, baseY, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(leftLabel, 3, baseY - 1, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(leftLabel, 4, baseY, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(leftLabel, 3, baseY + 1, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(leftLabel, 3, baseY, Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            if (rightSoftKey != -1) {
                Image image;
                if ((image = rightImage) != null) {
                    graphics.drawImage(image, width - 2 - image.getWidth(), height - image.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    // Same outline as the left label, but right-anchored so the text ends 2 pixels
                    // from the right edge.
                    int offsetX = width - 2;
                    int baseY = height - 1;
                    graphics.setColor(0);
                    graphics.drawString(rightLabel, offsetX - 1, baseY, Graphics.BOTTOM | Graphics.RIGHT);
                    graphics.drawString(rightLabel, offsetX, baseY - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    graphics.drawString(rightLabel, offsetX + 1, baseY, Graphics.BOTTOM | Graphics.RIGHT);
                    graphics.drawString(rightLabel, offsetX, baseY + 1, Graphics.BOTTOM | Graphics.RIGHT);
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(rightLabel, offsetX, baseY, Graphics.BOTTOM | Graphics.RIGHT);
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
                    try {
                        store.addRecord(data, 0, data.length);
                    } finally {
                        store.closeRecordStore();
                    }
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
     * Builds the settings, the language list, the default language, the image remap table,
     * the soft-key cache and the font. It sets AppState.busy while it reads.
     */
    public static void initialize() {
        AppState.busy = true;
        settings = new String[25];
        
        try {
            InputStream stream;
            // The file p holds pairs of a 1-based key byte and a UTF string, and the end of the
            // file ends the loop.
            if ((stream = instance.getClass().getResourceAsStream("p")) != null) {
                DataInputStream dataStream = new DataInputStream(stream);
                try {while (true) {
                        byte key = dataStream.readByte();
                        String string = dataStream.readUTF();
                        settings[key - 1] = string;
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
                settings[i - 1] = prop;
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

        int defaultIndex = 0;
        int position = 0;
        infoTexts = new String[localeCount][2];
        languageCodes = new String[localeCount];

        // The strings come in threes per language, in read order. The second one is the language
        // code, and the language whose code equals settings[6] becomes the default. The variable
        // defaultIndex holds that index, or 0 if no code matches.
        for (int i = 0; i < localeCount;) {
            infoTexts[i][0] = (String) list.elementAt(position++);
            languageCodes[i] = (String) list.elementAt(position++);
            if (languageCodes[i].equals(settings[6])) {
                defaultIndex = i;
            }
            infoTexts[i][1] = (String) list.elementAt(position++);
            i++;
        }
        languageIndex = defaultIndex;
        resourceOverrides = new Hashtable();

        try {
            // The overrides resource holds repeated triples of a UTF code, an int id and an int
            // replacement id, stored under code joined with id. The end of the stream ends reading normally.
            DataInputStream overridesStream = new DataInputStream(new ByteArrayInputStream(loadResource(16973824)));
            try {
                while (true) {
                    String key = overridesStream.readUTF();
                    if ("void".equals(key)) {
                        resourceOverrides = null;
                        break;
                    }
                    int id = overridesStream.readInt();
                    int replacementId = overridesStream.readInt();
                    resourceOverrides.put(key + id, new Integer(replacementId));
                }
            } catch (EOFException e) {
            }
            overridesStream.close();
        } catch (Exception e) {
        }

        cache = new Hashtable();
        leftSoftKey = -1;
        rightSoftKey = -1;
        // Monospace face, bold style, small size.
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        footerHeight = font.getHeight() + 2 + 2 + 2;
    }
    
    /**
     * index is 1-based. Index 5 is a list joined by "!.!". Each part i can be replaced by a
     * non-empty property named DCHOC-GMG- plus i, and a property equal to settings[24] turns that
     * part into "none". For example, "a!.!b" with part 1's property equal to settings[24] gives
     * "a!.!none". If every part is "none", or the label is unset, null is returned.
     */
    public static String getString(int index) {
        String value = settings[index - 1];
        if (index == 5) {
            String raw = value;
            value = null;
            if (raw != null) {
                String noneValue = settings[24];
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
                        if (prop.equals(noneValue)) {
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
        challengeTextIds = new int[] {6684685, 6684687, 6684679, 6750208, 6750210, 6750212, 6684679, 6750215, 6750217, 6750219, 6684678, 6684679, 6684678, 6750224, 6684679, 6750226, 6815747, 6684677, 6815750, 6684677, 6684677, 6815754, 6815756, 6815758, 6815760, 6881281, 6881283, 6684677, 6684677, 6881288, 6815745, 6881290};
        challengeTitleIds = new int[] {6684684, 6684686, 6684688, 6684689, 6750209, 6750211, 6750213, 6750214, 6750216, 6750218, 6750220, 6750221, 6750222, 6750223, 6881285, 6750225, 6815746, 6815748, 6815749, 6815751, 6815752, 6815753, 6815755, 6815757, 6815759, 6881280, 6881282, 6881284, 6881286, 6881287, 6815744, 6881289};
        leftStyleIds = new int[] {2686976, 2555905, 2490368, 2883588, 3866625, 4194305, 3801088, 3276802, 3473408, 4325378, 3407874, 4128768, 3735552, 2818048, 4194304, 3866624};
        rightStyleIds = new int[] {2621440, 2752512, 2621441, 3014656, 4325376, 3407872, 4259840, 3670018, 3342339, 3997697, 3735553, 3276801, 3801090, 4063232, 4128769, 2949124};
    }
    
    static {
        cardIds = new int[] {2162697, 2228253, 2359304, 2228233, 2228231, 2359298, 2162713, 2293776, 2228227, 2162715, 2293760, 2293785, 2359299, 2293780, 2162703, 2228228, 2228238, 2293766, 2293778, 2359302, 2293779, 2228240, 2162696, 2293788, 2228249, 2228225, 2293775, 2228246, 2293773, 2162704, 2228243, 2162699, 2228250, 2293786, 2359308, 2162711, 2228255, 2293789, 2228248, 2293767, 2293763, 2228242, 2359311, 2359300, 2162698, 2293769, 2228232, 2359309, 2293764, 2359296, 2162709, 2359297};
        dimmedCardIds = new int[] {2293783, 2293784, 2162720, 2228230, 2293772, 2293777, 2293770, 2228254, 2162706, 2293782, 2228224, 2162714, 2162705, 2228245, 2293781, 2293787, 2228236, 2228239, 2359301, 2162701, 2162695, 2228241, 2162700, 2228247, 2293774, 2162707, 2228234, 2359310, 2228229, 2359303, 2228244, 2293761, 2162718, 2162702, 2162708, 2228235, 2293762, 2293768, 2228226, 2162710, 2162719, 2228237, 2293765, 2228252, 2228251, 2359307, 2162716, 2359306, 2162717, 2162712, 2359305, 2293771};
        turningBackIds = new int[] {2359312, 2686978, 2555906, 4063235, 2818052, 2949122, 3014657, 2818054, 2883590, 3407873, 2949120, 3473409, 2949121, 2883589, 3735554, 2883585};
        dimmedBackIds = new int[] {2359314, 2686979, 2686977, 3342338, 3801089, 4063234, 4128770, 3145728, 4259841, 3997696, 3342336, 2818049, 3670017, 2883587, 2949123, 3473412};
        cardBackIds = new int[] {2359316, 2686980, 2555907, 4063233, 2949126, 3342337, 2883586, 3342340, 4259842, 2949125, 3670016, 2752513, 2752514, 3276800, 2818051, 2818053};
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
        return code >= KEY_NUM0 && code <= KEY_NUM9 ? glyphTable[table][code - KEY_NUM0] : null;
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
            try {
                data = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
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
            if (resourceOverrides != null) {
                // Looks up a language override under a key such as "de5" for language "de" and id
                // 5; an override of -1 means the resource does not exist for this language.
                Integer replacement = (Integer)resourceOverrides.get(new StringBuffer().append(languageCodes[languageIndex]).append(id).toString());
                if (replacement != null) {
                    id = replacement.intValue();
                    if (id == -1) {
                        return null;
                    }
                }
            }
            // high 16 bits select the bundle file, low 16 bits the entry inside it
            int bundle = id >>> 16;
            int index = id & 65535;
            String name = new StringBuffer().append("r").append(bundle).toString();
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
        int length;
        // The last entry runs to the end of the buffer; every other entry ends where the next one
        // starts. For example, starts of 20 and 50 give entry 0 a length of 30.
        if (index == count - 1) {
            // The entry's length is both the array size and the
            // copy count below.
            length = total - start;
        } else {
            length = readBigInt(8 + (index << 2) + 4) - start;
        }
        byte[] result = new byte[length];
        System.arraycopy(buffer, start, result, 0, length);
        return result;
    }

    /**
     * Forces a paint to finish before returning, since serviceRepaints blocks until pending
     * repaints are done, and keeps repainting true only while that paint runs.
     */
    public static void repaintNow() {
        repainting = true;
        instance.repaint();
        instance.serviceRepaints();
        repainting = false;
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
    public static void cacheSoftKey(int key, int stringId, Image img, int priority) {
        cache.put(new Integer(0x0 | key), new Integer(stringId));
        cache.put(new Integer(0x1000000 | key), readString(stringId));
        // A null image leaves any image already cached under this key in place.
        if (img != null) {
            cache.put(new Integer(0x2000000 | key), img);
        }
        cache.put(new Integer(0x3000000 | key), new Integer(priority));
    }

    public static int getCanvasWidth() {
        return instance.getWidth();
    }

    /**
     * A volume of 0 or an id of -1 leaves the current player untouched.
     */
    public static void startPlayer(int id, int loops) {
        if (volume != 0 && id != -1) {
            // The old player is closed and released before the new one is prepared, so only one
            // player exists at a time.
            closePlayer((Player)null);
            releasePlayer();
            loopCount = loops;
            player = startPlayer(id, loops, volume);
            playerId = id;
        }
    }

    /**
     * Picks a string id from a 3 by 5 table: index chooses the row, and the number stored as
     * string 22 chooses the column.
     */
    public static String getLabel(int index) {
        int[][] stringIds = new int[][] {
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
            value = readString(stringIds[index][position]);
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
     * prepares it again from playerId and loopCount.
     */
    public static void setVolume(int value) {
        volume = value;
        if (value == 0) {
            releasePlayer();
        } else {
            closePlayer(player);
            if (volume != 0 && player != null) {
                player = startPlayer(playerId, loopCount, volume);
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
     * Writes the same string slot that cacheSoftKey fills, and refreshes the leftLabel and rightLabel
     * copies when the key matches their ids.
     */
    public static void setSoftKeyLabel(int key, String value) {
        cache.put(new Integer(0x1000000 | key), value);
        if (leftSoftKey == key) {
            leftLabel = value;
        }
        if (rightSoftKey == key) {
            rightLabel = value;
        }
    }

    /**
     * Only position 0 does anything: it releases every pressed key from index 0 up to
     * pressedCount inclusive, so a pressedCount of 2 releases three, and then marks the list
     * empty.
     */
    public static void releaseKeys(int position) {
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
        if (menuScene == null) {
            menuScene = new Scene();
        }
        return menuScene;
    }
		
		// Static members
		
		private static Image LogoImage;
		
		private static Image IconImage;

		private static boolean musicPlayed;

		private static Player music;

		private static String text;

		private static byte[] bytes;

		private static String[][] textTable;

		private static String[] textLines;

		public static int[] publicTable;

		private static int[] workTable;

		private static int[] spareTable;

		public static int layoutMode;
		
		/**
		 * Generator state for nextRandom, replaced on every call.
		 */
		private static int rand;
				

		/**
		 * Pile list: each element is an Object[] pair {Pile, int[10]} built by addActor, and
		 * callers address entries by their Vector position.
		 */
		public static Vector actors;

		public static Vector messageQueue;

		private static String[] messageLines;

		// 0 x (fixed point), 1 text y, 2 timer, 3 state, 4 line count, 5 bar count, 6 line height, 7 bar y
		private static int[] messageState;

		/**
		 * Its offsets shift every cell, tile and shadow drawn by drawCell, drawTile and drawActor.
		 */
		public static Style cardSprite;
		private static Style dimmedCardSprite;
		private static Style cardBackSprite;
		private static Style dimmedBackSprite;
		private static Style turningBackSprite;
		private static Style shadowSprite;
		private static Style lockedShadowSprite;
		private static Style placeholderSprite;
		private static Style dimmedPlaceholderSprite;
		private static Style cancelSprite;
		public static Style leftArrowSprite;
		public static Style rightArrowSprite;
		public static Style upArrowSprite;
		public static Style highlightSprite;
		private static Style digitSprite;
		private static Style overlaySprite;
		private static Style backgroundTiles;


		// particles
		private static int[] particleX = new int[20];
		private static int[] particleY = new int[20];
		private static int[] particleDelay = new int[20];
		private static int[] particleAnim = new int[20];
		private static Style[] particleSprites = new Style[20];

		// cached tiled background
		private static int tiledHeight;
		private static Image tiledImage;
		private static Graphics tiledGraphics;
		
		// linear congruential generator
		public static int nextRandom( int range )
		{
			// The state stays in 0..714024 because 1366 * 714024 + 150889 fits in an int, and the
			// result is then reduced into 0..range-1. A range of 0 throws ArithmeticException.
			// Example from state 0: the new state is 150889 and nextRandom(3) returns 150889 % 3 =
			// 1.
			return abs( rand = ( 1366 * rand + 150889 ) % 714025 ) % range;
		}

		public static final int min( int a1, int a2 )
		{
			if ( a1 < a2 )
			{
				return a1;
			}
			return a2;
		}

		public static final int max( int a1, int a2 )
		{
			if ( a1 > a2 )
			{
				return a1;
			}
			return a2;
		}

		public static final int abs( int a1 )
		{
			if ( a1 >= 0 )
			{
				return a1;
			}
			return -a1;
		}

		// 16.16 fixed point
		
		private static int fixedMul( int a1, int a2 )
		{
			// Drops 8 fractional bits from each operand so the product lands back in 16.16 without
			// overflow. Example: 0x8000 (0.5) times 0x20000 (2.0) gives 0x80 * 0x200 = 0x10000
			// (1.0). An operand below 0x100 counts as zero.
			return ( a1 >> 8 ) * ( a2 >> 8 );
		}

		public static final int fixedToInt( int a1 )
		{
			// Rounds toward zero for negatives, where a plain shift would floor: -0x18000 (-1.5)
			// gives -1 here, but -2 with >> 16.
			if ( a1 < 0 )
			{
				return -( -a1 >> 16 );
			}
			return a1 >> 16;
		}

		public static final int intToFixed( int a1 )
		{
			// Only magnitudes up to 32767 fit in the 16 integer bits.
			if ( a1 < 0 )
			{
				return -( -a1 << 16 );
			}
			return a1 << 16;
		}
		
		public static final void setFonts( Object[][] f )
		{
			// Only the first call takes effect, and f must have at least two rows. Row 0 and row 1
			// become the small and normal font slots read by lineHeight, drawText and textWidth.
			if ( fonts == null )
			{
				fonts = new Object[2][];
				fonts[0] = f[0];
				fonts[1] = f[1];
			}
		}
		
		
		public static void updateLayers( int t )
		{
			// The option cursor sprite is advanced only while an option is active, which matches
			// the sprite drawCursor paints.
			leftArrowSprite.advance( t );
			rightArrowSprite.advance( t );
			upArrowSprite.advance( t );
			downArrowSprite.advance( t );
			if ( optionActive )
				optionCursorSprite.advance( t );
		}
		
		public static void initScreen()
		{
			// Must run after instance is assigned; the message and actor methods below assume the
			// Vectors and messageState created here.
			screenWidth = instance.getWidth();
			screenHeight = instance.getHeight();
			
			// No valid index equals -1, so the first setSelected call always restarts the cursor
			// animation.
			cursorAnimation = -1;
						
			if ( actors == null )
			{
				actors = new Vector();
			}
			else
			{
				actors.removeAllElements();
			}

			messageQueue = new Vector();
			messageState = new int[ 8 ];
			// State 3 is idle, so the first updateMessage call looks in the queue.
			messageState[ 3 ] = 3;
		}
		
		public static final void drawCell( Graphics g, int x, int y, int cell, boolean dimmed )
		{
			// Bits 4-5 pick a group of 13 animations and the low nibble (1..13) picks within it.
			// Example: cell 0x25 is group 2 with value 5, giving animation 2 * 13 + 4 = 30.
			int c = ( ( cell & 0x30 ) >> 4 ) * 13 + ( ( cell & 0xf ) - 1 );
			x += cardSprite.anchorX();
			y += cardSprite.anchorY();
			if ( dimmed )
			{
				dimmedCardSprite.setState( c, 0, true );
				dimmedCardSprite.draw( g, x, y );
				return;
			}
			cardSprite.setState( c, 0, true );
			cardSprite.draw( g, x, y );
		}
		
		public static void setCardBack( int frame )
		{
			dimmedBackSprite.setState( frame, 0, true );
			cardBackSprite.setState( frame, 0, true );
			turningBackSprite.setState( frame, 0, true );
		}
		
		/**
		 * Tile 18 draws the actor sprite, 14 draws cancelSprite, and 0..13 select a frame. Tiles 15-17
		 * and above 18 draw nothing. dimmed picks the alternate sprite set.
		 */
		public static final void drawTile( Graphics g, int x, int y, int tile, boolean dimmed )
		{
			x += cardSprite.anchorX(); 
			y += cardSprite.anchorY(); 
			
			if ( tile == 18 )	// actor tile
			{
				if ( dimmed )
				{
					dimmedBackSprite.draw( g, x, y );
					return;
				}
				cardBackSprite.draw( g, x, y );
				return;
			}
			
			if ( tile < 15 )
			{
				if ( tile == 14 )	// cancel
				{
					cancelSprite.draw( g, x, y );
					return;
				}
				if ( dimmed )
				{
					dimmedPlaceholderSprite.setFrame( tile );
					dimmedPlaceholderSprite.draw( g, x, y );
					return;
				}
				placeholderSprite.setFrame( tile );
				placeholderSprite.draw( g, x, y );
			}
		}
		
		/**
		 * h is a 16.16 fraction clamped to 1.0, and reversed measures it from the other end. When 3h -
		 * 0.5 has integer part 2 (h at least 54614), cell is drawn. Otherwise turningBackSprite
		 * shows frame 1 above one half and frame 0 at or below it, 8 px lower. Example: h = 60000
		 * gives F = 147232, whose integer part 2 selects drawCell; h = 40000 gives 1, so frame 1
		 * is drawn.
		 */
		public static final void drawTurningCard( Graphics g, int x, int y, int cell, int h, boolean reversed )
		{	
			if ( h > 65536 ) h = 65536;				// clamp
				
			if ( reversed )
				h = 65535 - h;

			int F;
			if ( ( ( F = h * 3 - 32768 ) < 0 ? -1 : fixedToInt( F ) ) == 2 )
			{
				drawCell( g, x, y, cell, false );
				return;
			}

			y += 8;

			if ( h > 32768 )
			{
				turningBackSprite.setFrame( 1 );
			}
			else
			{
				turningBackSprite.setFrame( 0 );
			}

			turningBackSprite.draw( g, x + turningBackSprite.anchorX(), y + turningBackSprite.anchorY() );
		}
		
		/**
		 * An actor with segments is drawn along its direction, and an empty actor falls back to a
		 * single tile.
		 */
		public static final void drawActor( Graphics g, int x, int y, Pile actor, int direction, int tile, boolean dimmed, boolean moving )
		{
			if ( actor.count > 0 )
			{
				switch ( direction )
				{
					case 0:
					case 1:
					case 2:
					case 3:
					{
						// For directions 0-3, segment i sits offset(i) px from (x, y) along the
						// direction. The first hiddenCount segments use the actor tile and the
						// rest use their own cells.
						int faceDown = actor.hiddenCount;
						int count = actor.count;

						for ( int i = 0; i < count; i++ )
						{
							int r = actor.offset( i );
							
							int cardX, cardY;
							cardX = x + deltaX[ direction ] * r;
							cardY = y + deltaY[ direction ] * r;
							if ( i < faceDown )
							{
								drawTile( g, cardX, cardY, 18, dimmed );	// moving actor
							}
							else 
							{
								drawCell( g, cardX, cardY, actor.cells[ i ], dimmed );	// static actor
							}
						}
						break;
					}
					
					case 4:
					case 5:
					{
						// Directions 4 and 5 lift the head offset(-1) px upward. Direction 4 shows
						// the head cell unless every segment is moving, and direction 5 always
						// shows the actor tile.
						int m = actor.offset( -1 );

						if ( direction != 5 && actor.hiddenCount != actor.count )
						{
							drawCell( g, x, y - m, actor.topCard(), dimmed );
						}
						else
						{
							drawTile( g, x, y - m, 18, dimmed );	// moving actor
						}
						// A shadow is drawn only while the head is lifted, 31 px below the raised
						// head position; a locked actor uses the other shadow sprite.
						if ( m > 0 )
						{
							if ( actor.locked )
							{
								lockedShadowSprite.draw( g, x + cardSprite.anchorX(), y + cardSprite.anchorY() - m + 31 );	// locked
								return;
							}
							shadowSprite.draw( g, x + cardSprite.anchorX(), y + cardSprite.anchorY() - m + 31 );
							return;
						}
						break;
					}

					default:
						break;
				}
				return;
			}
		
			// A negative tile draws nothing; a non-moving actor uses the same sprite set as dimmed.
			if ( tile >= 0 )
			{
				drawTile( g, x, y, tile, dimmed || !moving );
			}
		}
		
		public static final void drawCursor( Graphics g, int x, int y )
		{
			if ( optionActive )
			{
				optionCursorSprite.draw( g, x + optionCursorSprite.anchorX(), y );
				return;
			}
			cursorSprite.draw( g, x + cursorSprite.anchorX(), y );
		}

		/**
		 * The animation restarts only on a change of index, so calling this every frame keeps the
		 * cursor animation running.
		 */
		public static final void setSelected( int index )
		{
			if ( index != cursorAnimation )
			{
				if ( optionActive )
				{
					optionCursorSprite.setState( index, -1, true );
				}
				else
				{
					cursorSprite.setState( index, 0, true );
				}
			}
			cursorAnimation = index;
		}
	
		public static final void drawActorAt( Graphics g, Pile actor, boolean moving )
		{
			// The actor's locked flag selects the sprite set, and moving is passed as the moving
			// flag.
			drawActor( g, actor.x, actor.y, actor, actor.direction, actor.tile, actor.locked, moving );
		}
		
		/**
		 * Writes the point offset(index) px from the actor origin into pos[offset] and
		 * pos[offset+1]. A negative index means the actor's full length, which gives the far
		 * end.
		 */
		public static final void fillActorPos( int[] pos, int offset, Pile actor, int index )
		{
			pos[ offset ] = actor.x;
			pos[ offset + 1 ] = actor.y;
		
			if ( index < 0 )
			{
				index = actor.count;
			}
		
			// Any other direction leaves just the origin. Directions 4 and 5 step upward like
			// direction 0.
			if ( actor.direction >= 0 && actor.direction <= 5 )
			{
				int r = actor.offset( index );
				pos[ offset ] += deltaX[ actor.direction ] * r;
				pos[ offset + 1 ] += deltaY[ actor.direction ] * r;
			}
		}
		
		public static final void fillActorEnd( int[] pos, int offset, Pile actor, int index )
		{
			// Same as fillActorPos, but index goes to offset unchanged, even when negative.
			pos[ offset ] = actor.x;
			pos[ offset + 1 ] = actor.y;
				
			if ( actor.direction >= 0 && actor.direction <= 5 )
			{
				int r = actor.offset( index );
				pos[ offset ] += deltaX[ actor.direction ] * r;
				pos[ offset + 1 ] += deltaY[ actor.direction ] * r;
			}
		}
				
		/**
		 * Draws value as four zero-padded digits. On short screens (323 plus a line height
		 * exceeding the height), the digits go at x = 1, and in the small font when their width
		 * reaches Board.originX + originY. Otherwise they are centered. In layout mode 1 the y
		 * position drops below one line of the chosen font, so a 14 px font gives y = 18.
		 */
		public static final void drawMessage( Graphics g, int value )
		{	
			int fontSlot = 1;
			int width = textWidth( "0000" );
			boolean shortScreen;
			shortScreen = ( 323 + lineHeight( 1 ) > screenHeight );
			if ( shortScreen && ( width + 1 >= Board.originX + Board.originY ) )
				fontSlot = 0;
			int x = shortScreen ? 1 : ( instance.getWidth() - width ) / 2;
			int step = 4;
			if ( layoutMode == 1 )
				step = 4 + lineHeight( fontSlot );
						
			drawDigits( g, fonts[ fontSlot ], value, 4, x, step, true );
		}
		
		/**
		 * Returns the line height of the given font slot, which sizes every text row and bar here.
		 */
		public static final int lineHeight( int slot )
		{
			return Menu.fontHeight( fonts[ slot ] );
		}
		
		public static final void drawText( Graphics g, String text, int x, int y, int fontSlot )
		{
			Menu.drawString( fonts[ fontSlot ], g, text, x, y, Graphics.TOP | Graphics.LEFT );
		}
		
		private static int textWidth( String text )
		{
			return Menu.stringWidth( fonts[ 1 ], text );
		}
		
		public static final void drawBackground( Graphics g )
		{
			Menu.fillGradient( g, 0, 0, screenWidth, screenHeight, 16431190, 16435581, 3 );
		}
		
		public static final void drawArrow( Graphics g, int x, int y, byte d )
		{
			if ( d == 0 )
			{
				x += rightArrowSprite.anchorX();
				y += rightArrowSprite.anchorY();
				rightArrowSprite.draw( g, x, y );
				return;
			}

			if ( d == 1 )
			{
				x += leftArrowSprite.anchorX();
				y += leftArrowSprite.anchorY();
				leftArrowSprite.draw( g, x, y );
				return;
			}

			if ( d == 2 )
			{
				x += upArrowSprite.anchorX();
				y += upArrowSprite.anchorY();
				upArrowSprite.draw( g, x, y );
				return;
			}
			
			if ( d == 3 )
			{
				x += downArrowSprite.anchorX();
				y += downArrowSprite.anchorY();
				downArrowSprite.draw( g, x, y );
			}
		}
		
		/**
		 * Draws a filled box with a one-pixel outline at the actor origin plus (12, 25), with
		 * digit frame i - 1 inside, so i counts from 1.
		 */
		public static final void drawSlot( Graphics g, Pile actor, int i )
		{
			int x = actor.x + 12;
			int y = actor.y + max( 25, 16 );
			
			g.setColor( 0xffffff );
			g.fillRect( x - 1, y - 1, 16, 14 );
			g.setColor( 0xaaaaaa );
			g.drawRect( x - 2, y - 2, 17, 15 );
			
			digitSprite.setFrame( i - 1 );
			digitSprite.draw( g, x + 7, y + 6 );
		}
		
		/**
		 * points[1] is the start time, (points[2], points[3]) the start and (points[4], points[5])
		 * the end. The result is always written to r[0] and r[1]. Example: start time 100, slice
		 * 200, t = 200 and x from 0 to 50 give time 100 and x = (0 * 100 + 50 * 100) / 200 = 25.
		 */
		public static final void lerpPoint( int[] r, int offset, int[] points, int t, int slice )
		{
			// time before slide
			
			int time = t - points[ 1 ];
			
			if ( time < 0 )
			{
				// start values
				
				r[ 0 ] = points[ 2 ];
				r[ 1 ] = points[ 3 ];
				return;
			}

			if ( time < slice )
			{
				int time1 = slice - time;	// inverse time
				
				r[ 0 ] = ( points[ 2 ] * time1 + points[ 4 ] * time ) / slice;
				r[ 1 ] = ( points[ 3 ] * time1 + points[ 5 ] * time ) / slice;
				return;
			}

			// end values
			r[ 0 ] = points[ 4 ];
			r[ 1 ] = points[ 5 ];
		}
		
		/**
		 * pos holds a 16.16 position and target an integer target. Each call moves 0.2 (0x3333) of the
		 * remaining offset plus cs relative to the larger axis gap, and snaps once that fraction
		 * reaches 1.0. Example: dX = 10 px (0xA0000) and cs = 0x20000 give 51 << 8 = 13056, so
		 * delta = 26163 and the step is 102 * 2560 = 261120, about 3.98 px.
		 */
		public static final void moveToward( int[] pos, int[] target, int by, int cs )
		{
			// target position
			
			int tX2 = intToFixed( target[ 0 ] );
			int tY2 = intToFixed( target[ 1 ] );
			
			// delta
			
			int dX = tX2 - pos[ 0 ];
			int dY = tY2 - pos[ 1 ];

			int dXA = abs( dX );
			int dYA = abs( dY );
			
			int diff = ( dXA > dYA ) ? dXA : dYA;
			
			int delta = 0x3333 + ( diff == 0 ? Integer.MAX_VALUE : ( cs << 8 ) / diff << 8 );
						
			if ( delta >= 0x10000 )
			{
				pos[ 0 ] = tX2;
				pos[ 1 ] = tY2;
				return;
			}

			pos[ 0 ] += fixedMul( delta, dX );
			pos[ 1 ] += fixedMul( delta, dY );
		}

		public static final void clearActors()
		{
			// A banner already showing keeps running, since messageState is untouched.
			actors.removeAllElements();
			messageQueue.removeAllElements();
		}

		public static final boolean hasActors()
		{
			if ( actors.size() > 0 )
			{
				return true;
			}
			return false;
		}

		public static final int addActor()
		{
			// New actors face direction 2. The returned index moves down by one for every earlier
			// entry later removed with removeActor.
			Pile actor = new Pile();
			actor.direction = 2;
			int[] data = new int[ 10 ];
			Object[] entry = { actor, data };
			actors.addElement( entry );
			return actors.size() - 1;
		}

		public static final void removeActor( int index )
		{
			actors.removeElementAt( index );
		}

		public static final Pile getActor( int index )
		{
			return (Pile) ( (Object[]) actors.elementAt( index ) )[ 0 ];
		}

		public static final int[] getActorData( int index )
		{
			return (int[]) ( (Object[]) actors.elementAt( index ) )[ 1 ];
		}

		public static final boolean isMessageActive()
		{
			// A message counts as active while one is queued or the banner is not idle.
			if ( messageQueue.size() <= 0 && messageState[ 3 ] >= 3 )
			{
				return false;
			}
			return true;
		}

		public static void addMessage( String[] lines )
		{
			messageQueue.addElement( lines );
		}

		// slides a message in, holds it, slides it out, then takes the next queued one
		public static boolean updateMessage( int t )
		{
			// States run 0 (slide in), 1 (hold), 2 (slide out) and 3 (idle or dequeue).
			// messageState[0] is x scaled by 256, and the method returns true only while a banner
			// is moving or held.
			switch ( messageState[ 3 ] )
			{
				case 0:
					// scaleTime turns the screen-relative speed into scaled pixels. A 240 px
					// screen and t = 20 add 2560, which is 10 px.
					messageState[ 0 ] += scaleTime( 500, t );
					if ( messageState[ 0 ] >> 8 > 0 )
					{
						messageState[ 0 ] = 0;
						messageState[ 3 ] = 1;
					}
					return true;

				case 1:
					messageState[ 2 ] += t;
					// Holds until the accumulated milliseconds pass 2000.
					if ( messageState[ 2 ] > 2000 )
					{
						messageState[ 3 ] = 2;
					}
					return true;

				case 2:
					messageState[ 0 ] += scaleTime( 500, t );
					if ( messageState[ 0 ] >> 8 > screenWidth )
					{
						messageState[ 3 ] = 3;
						return false;
					}
					return true;

				case 3:
					if ( messageQueue.size() > 0 )
					{
						// The lines are copied, so later changes to the queued array do not affect
						// the banner.
						String[] lines = (String[]) messageQueue.elementAt( 0 );
						int length = lines.length;
						messageLines = new String[ length ];
						for ( int i = 0; i < length; i++ )
						{
							messageLines[ i ] = lines[ i ];
						}
						messageQueue.removeElementAt( 0 );
						// Starts one full screen width left of the screen.
						messageState[ 0 ] = -screenWidth << 8;
						messageState[ 4 ] = messageLines.length;
						messageState[ 6 ] = lineHeight( 1 );
						int textHeight = messageState[ 6 ] * messageState[ 4 ];
						// The bar count rounds up. Example: 3 lines of 14 px make 42, which at
						// rowHeight 16 is 2 bars plus a remainder, so 3 bars.
						messageState[ 5 ] = textHeight / rowHeight;
						if ( textHeight % rowHeight > 0 )
						{
							messageState[ 5 ]++;
						}
						// Centers the bars and the text block separately. When they start on the
						// same row, the text moves 8 px down.
						messageState[ 7 ] = ( screenHeight - rowHeight * messageState[ 5 ] ) / 2;
						messageState[ 1 ] = ( screenHeight - messageState[ 6 ] * messageState[ 4 ] ) / 2;
						if ( messageState[ 7 ] == messageState[ 1 ] )
						{
							messageState[ 1 ] += 8;
						}
						messageState[ 2 ] = 0;
						messageState[ 3 ] = 0;
					}
					break;

				default:
					break;
			}
			return false;
		}

		public static void drawMessageBox( Graphics g )
		{
			// Bars span the screen width at rowHeight spacing, and each line is centered, then
			// shifted by the slide x.
			if ( messageState[ 3 ] < 3 )
			{
				int x = messageState[ 0 ] >> 8;
				for ( int i = 0; i < messageState[ 5 ]; i++ )
				{
					fillBar( g, x, messageState[ 7 ] + rowHeight * i, screenWidth );
				}
				for ( int i = 0; i < messageState[ 4 ]; i++ )
				{
					int lineX = ( screenWidth - textWidth( messageLines[ i ] ) ) / 2 + x;
					drawText( g, messageLines[ i ], lineX, messageState[ 1 ] + rowHeight * i, 1 );
				}
			}
		}

		public static String[] wrapText( String s, int width )
		{
			return Menu.wrapText( s, fonts[ 1 ], width );
		}
	
		public static void drawBackgroundTileSet( Graphics g, int y, int h )
		{
			// h is rounded down to whole tile rows. The cached image is rebuilt only when that
			// rounded height changes and is then drawn at y.
			backgroundTiles.setState( 1, 0, true );
			int height = backgroundTiles.getHeight();
			int width = backgroundTiles.getWidth();
			int rows = h / height;
			int tiled = rows * height;
			if ( tiledHeight != tiled )
			{
				// rebuild the cached background image
				tiledImage = Image.createImage( screenWidth, tiled );
				tiledGraphics = tiledImage.getGraphics();
				int ty = 0;
				for ( int row = 0; row < rows; row++ )
				{
					for ( int tx = 0; tx < screenWidth; tx += width )
					{
						backgroundTiles.draw( tiledGraphics, tx, ty );
					}
					ty += height;
				}
			}
			g.drawImage( tiledImage, 0, y, Graphics.TOP | Graphics.LEFT );
			tiledHeight = tiled;
		}

		public static void drawBackgroundTiles( Graphics g, int y, int h )
		{
			drawBackgroundTileSet( g, y, h );
		}

		private static void fillBar( Graphics g, int x, int y, int w )
		{
			// A bar is exactly one text line tall.
			g.setColor( 10704172 );
			g.fillRect( x, y, w, lineHeight( 1 ) );
		}

		public static void fillLine( Graphics g, int y )
		{
			g.setColor( 10695763 );
			g.fillRect( 0, y, screenWidth, lineHeight( 1 ) );
		}
		
		public static void setHighlightFrame( int i )
		{
			highlightSprite.setState( i, -1, true );
		}

		public static void stepHighlight( int t )
		{
			highlightSprite.advance( t );
		}

		public static void drawHighlight( Graphics g, int x, int y )
		{
			highlightSprite.draw( g, x, y );
		}
		
		private static int centerX( String s )
		{
			return ( screenWidth - Menu.stringWidth( fonts[ 1 ], s ) ) / 2;
		}

		// draws value right to left; digits == -1 draws until the value is exhausted
		private static void drawDigits( Graphics g, Object[] font, int value, int digits, int x, int y, boolean padded )
		{
			// Digits are drawn from the right edge leftward, least significant first, so a fixed
			// count pads with zeros. Example: value 42 with 4 digits shows 0042. digitStrings is
			// indexed by digit value, so value must be non-negative.
			int count = 0;
			boolean done = false;
			int px = x + Menu.stringWidth( font, "0" ) * digits;
			int shown = digits;
			while ( !done )
			{
				px -= Menu.stringWidth( font, "0" );
				if ( shown > count )
				{
					Menu.drawString( font, g, digitStrings[ value % 10 ], px, y, Graphics.TOP | Graphics.LEFT );
				}
				else
				{
					Menu.drawString( font, g, " ", px, y, Graphics.TOP | Graphics.LEFT );
				}
				value /= 10;
				count++;
				if ( digits == -1 )
				{
					done = value == 0;
					continue;
				}
				done = digits == count;
			}
		}

		private static void drawTime( Graphics g, Object[] font, int millis, int x, int y )
		{
			// Caps the time at 3599000 ms, which is 59:59. Example: 125000 ms gives minutes 2 and
			// seconds 5, shown as 02:05.
			if ( millis > 3599000 )
			{
				millis = 3599000;
			}
			int seconds = millis / 1000;
			int minutes = seconds / 60;
			int secs = seconds % 60;
			int digitWidth = Menu.stringWidth( font, "0000" ) / 4;
			int colonWidth = Menu.stringWidth( font, ":" );
			drawDigits( g, font, minutes, 2, x, y, true );
			// Puts the colon 2.5 digit widths right of x, with the seconds just after it.
			int colonX = x + ( ( digitWidth << 1 ) + digitWidth / 2 );
			Menu.drawString( font, g, ":", colonX, y, Graphics.TOP | Graphics.LEFT );
			drawDigits( g, font, secs, 2, colonX + colonWidth, y, true );
		}

		// "hh:mm:ss" or "mm:ss" (capped at 99:99)
		public static String formatTime( int millis, boolean withHours )
		{
			// Example: 3725000 ms with hours gives 01:02:05. Without hours, 100 minutes or more
			// show 99:99.
			int seconds = millis / 1000;
			int minutes = seconds / 60;
			int secs = seconds % 60;
			char[] cs;
			if ( withHours )
			{
				int hours = minutes / 60;
				int mins = minutes - hours * 60;
				cs = new char[ 8 ];
				cs[ 0 ] = (char) ( '0' + hours / 10 );
				cs[ 1 ] = (char) ( '0' + hours % 10 );
				cs[ 2 ] = ':';
				cs[ 3 ] = (char) ( '0' + mins / 10 );
				cs[ 4 ] = (char) ( '0' + mins % 10 );
				cs[ 5 ] = ':';
				cs[ 6 ] = (char) ( '0' + secs / 10 );
				cs[ 7 ] = (char) ( '0' + secs % 10 );
			}
			else
			{
				if ( minutes >= 100 )
				{
					minutes = 99;
					secs = 99;
				}
				cs = new char[ 5 ];
				cs[ 0 ] = (char) ( '0' + minutes / 10 );
				cs[ 1 ] = (char) ( '0' + minutes % 10 );
				cs[ 2 ] = ':';
				cs[ 3 ] = (char) ( '0' + secs / 10 );
				cs[ 4 ] = (char) ( '0' + secs % 10 );
			}
			return new String( cs );
		}

		private static void spawnParticles()
		{
			// Refills every slot whose animation is -1, with animation 0-2, a 1000-2999 ms start
			// delay and a random on-screen position. The particle arrays must hold 20 entries.
			for ( int i = 0; i < 20; i++ )
			{
				if ( particleAnim[ i ] == -1 )
				{
					particleAnim[ i ] = nextRandom( 3 );
					particleDelay[ i ] = nextRandom( 2000 ) + 1000;
					particleX[ i ] = nextRandom( screenWidth );
					particleY[ i ] = nextRandom( screenHeight );
					particleSprites[ i ].setState( particleAnim[ i ], 1, true );
				}
			}
		}

		private static void updateParticles( int t )
		{
			// A particle waits out its delay, then animates. When it finishes, its slot is freed
			// and refilled at once.
			for ( int i = 0; i < 20; i++ )
			{
				if ( particleDelay[ i ] > 0 )
				{
					particleDelay[ i ] -= t;
				}
				else
				{
					particleSprites[ i ].advance( t );
					if ( particleSprites[ i ].isDone() )
					{
						particleAnim[ i ] = -1;
						spawnParticles();
					}
				}
			}
		}

		public static int scaleTime( int factor, int t )
		{
			// factor is pixels per second on a 240 px wide screen. The result, scaled to the real
			// width and by 256, is the distance for t ms.
			return ( ( factor * screenWidth / 240 ) << 8 ) * t / 1000;
		}

		/**
		 * Resets game[0] flags and the game[10] header, then parses the level bytes. Byte 0 is the
		 * count of big-endian shorts that start at byte 2 (into game[1]). After one skipped byte
		 * come the definition, column and pair counts, then that many bytes (game[8]) and that
		 * many shorts (game[2]). A final byte goes to header[1].
		 */
		public static void loadLevel( Object[] game, int n, GameListener listener )
		{
			// reset

			game[ 0 ] = new boolean[ 4 ];
			game[ 10 ] = new int[ 12 ];

			((int[]) game[ 10 ])[ 0 ] = -1;
			((int[]) game[ 10 ])[ 1 ] = -1;

			game[ 16 ] = listener;

			// load level

			byte[] data = readLevelData( n );
			game[ 7 ] = data;
			int count = data[ 0 ] & 0xff;
			int pos = 2;
			game[ 1 ] = new short[ count ];
			for ( int i = 0; i < count; i++ )
			{
				((short[]) game[ 1 ])[ i ] = (short) ( ( data[ pos++ ] & 0xff ) << 8 | data[ pos++ ] & 0xff );
			}
			pos++;
			int defs = data[ pos++ ] & 0xff;
			((int[]) game[ 10 ])[ 2 ] = defs;
			((int[]) game[ 10 ])[ 3 ] = ((int[]) game[ 10 ])[ 2 ];
			int columns = data[ pos++ ] & 0xff;
			((int[]) game[ 10 ])[ 4 ] = columns;
			((int[]) game[ 10 ])[ 5 ] = ((int[]) game[ 10 ])[ 3 ] + ((int[]) game[ 10 ])[ 4 ];
			int pairs = data[ pos++ ] & 0xff;
			int total = ((int[]) game[ 10 ])[ 2 ] + ((int[]) game[ 10 ])[ 4 ] + pairs;
			game[ 8 ] = new byte[ total ];
			for ( int i = 0; i < total; i++ )
			{
				((byte[]) game[ 8 ])[ i ] = data[ pos++ ];
			}
			game[ 2 ] = new short[ total ];
			for ( int i = 0; i < total; i++ )
			{
				((short[]) game[ 2 ])[ i ] = (short) ( ( data[ pos++ ] & 0xff ) << 8 | data[ pos++ ] & 0xff );
			}
			((int[]) game[ 10 ])[ 1 ] = data[ pos ] & 0xff;
			game[ 15 ] = new Menu[ ((int[]) game[ 10 ])[ 2 ] ];
			game[ 12 ] = new short[ ((int[]) game[ 10 ])[ 2 ] ][];
			game[ 13 ] = new short[ ((int[]) game[ 10 ])[ 4 ] ][];
			game[ 14 ] = new short[ pairs ][];
			game[ 9 ] = new byte[ ((int[]) game[ 10 ])[ 2 ] ];

			// columns and pairs follow the definitions
			int index = ((int[]) game[ 10 ])[ 2 ];
			int c = 0;
			while ( c < ((int[]) game[ 10 ])[ 4 ] )
			{
				readColumnFlags( game, index );
				c++;
				index++;
			}
			int p = 0;
			while ( p < pairs )
			{
				readPairFlags( game, index );
				p++;
				index++;
			}
			game[ 5 ] = new short[ ((int[]) game[ 10 ])[ 2 ] + pairs + ((int[]) game[ 10 ])[ 4 ] ];
			((int[]) game[ 10 ])[ 6 ] = 0;
			((boolean[]) game[ 0 ])[ 1 ] = false;
		}

		public static final void resetLevel( Object[] game )
		{
			// Releases items from the last definition down to 0.
			int j = ((int[]) game[ 10 ])[ 2 ];
			
			while ( --j >= 0 )
			{
				releaseItem( game, j );
			}

			// header[0] is copied into header[1] only when [1] is unset (-1), and header[0] is
			// then cleared.
			if ( ((int[]) game[ 10 ])[ 1 ] == -1 )
			{
				((int[]) game[ 10 ])[ 1 ] = ((int[]) game[ 10 ])[ 0 ];
			}
			
			((int[]) game[ 10 ])[ 0 ] = -1;
				
			game[ 11 ] = null;
			
			((boolean[]) game[ 0 ])[ 2 ] = false;
		}

		public static final boolean hasMoreSteps( Object[] game, int offset )
		{
			// True only while offset is below the definition count in header[2].
			if ( offset < ((int[]) game[ 10 ])[ 2 ] )
			{
				return true;
			}
			
			return false;
		}

    /**
     * Reads count entries of a 4-byte id followed by a kind byte, starting at p.
     * Kinds 2 and 3 produce a single sprite, otherwise one image per entry is loaded.
     * Returns the offset after the last entry.
     */
    public static int readImages(byte[] data, int p, int count, Image[][] images, Style[] sprites) {
        // Both outputs are cleared first, so when every id is -1 the caller gets two nulls and
        // only the returned offset moves, by 5 bytes per entry (count=2 gives p+10).
        images[0] = null;
        sprites[0] = null;
        int[] ids = new int[count];
        byte[] kinds = new byte[count];
        boolean sprite = false;
        boolean byId = false;
        for (int i = 0; i < count; i++) {
            // Big-endian 32-bit id; the bytes FF FF FF FF give -1, which counts as "no id".
            ids[i] = ((data[p++] & 255) << 24) | ((data[p++] & 255) << 16) | ((data[p++] & 255) << 8) | (data[p++] & 255);
            byId |= ids[i] != -1;
            kinds[i] = data[p++];
            // A single kind 2 or 3 anywhere turns the whole set into one Style built from all count
            // ids, and then no Image array is made.
            sprite |= (kinds[i] == 2) || (kinds[i] == 3);
        }
        if (byId) {
            if (sprite) {
                sprites[0] = new Style(Style.load(ids, false), true);
            } else {
                images[0] = new Image[count];
                for (int i2 = 0; i2 < count; i2++) {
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
        int offset = ((short[]) game[2])[((int[]) game[10])[2]+(menuID-((int[]) game[10])[3])];
        // The first byte is an unsigned count, so a menu can hold 0 to 255 flags.
        short[] flags = new short[data[offset++]&0xFF];
        for(int i=0;i<flags.length;i++){
            flags[i] = (short)(data[offset++]&0xFF);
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
        int offset = ((short[]) game[2])[((int[]) game[10])[2]+((int[]) game[10])[4]+menuID-((int[]) game[10])[5]];
        short[] flags = new short[2];
        flags[0] = (short)(data[offset++]&0xFF);
        flags[1] = (short)(data[offset]&0xFF);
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
                        // a screen already on the history pops back to it
                        int depth = ((int[]) game[10])[6];
                        while (--depth >= 0 && ((short[]) game[5])[depth] != index) {
                        }
                        if (depth >= 0) {
                            ((boolean[]) game[0])[0] = false;
                            ((int[]) game[10])[6] = depth;
                        } else if (((boolean[]) game[0])[1]) {
                            ((short[]) game[5])[((int[]) game[10])[6]++] = (short)((int[]) game[10])[0];
                        }
                    }
                }
                ((GameListener) game[16]).handleCommand(((int[]) game[10])[0], command);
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

    public static String getHotCode() {
        return (hotCode);
    }

    public static String getHotLabel() {
        return (hotLabel);
    }

    public static String getHotLink() {
        return (hotLink);
    }

    public static boolean hasTexts() {
        return (hasBothTexts());
    }

    public static boolean hasBothTexts() {
        // hotCode is not checked; both label and link must be non-null and non-empty.
        return (hotLabel != null && !hotLabel.equals("") && hotLink != null && !hotLink.equals(""));
    }

    public static final boolean hasVisitedParties(Object[] game) {
        // Row 0 is skipped; returns true when any later row has a non-empty second column, so
        // false right after resetPartial.
        for(int i=1;i < ((String[][])game[2]).length;i++){
            if(!((String[][])game[2])[i][1].equals("")){
                return true;
            }
        }
        return false;
    }

    public static final String[][] copyVisitedParties(Object[] game) {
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
            if (trophyNames != null) {
                table.put("mTrophyNames", trophyNames);
            }
            if (trophyImageIds != null) {
                table.put("mTrophyImageIds", trophyImageIds);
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

    /**
     * Wraps a failure of writeState or readState in an unchecked exception to throw.
     */
    private static RuntimeException rethrow(Throwable t) {
        return new RuntimeException(t.toString());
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
            trophyNames = (Hashtable) (table.get("mTrophyNames"));
            trophyImageIds = (Hashtable) (table.get("mTrophyImageIds"));
            if (complete) {
                game[25] = ((Vector) (table.get("partyAvatars")));
                game[33] = null;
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
        game[33] = null;
        game[19] = null;
        game[31] = null;
        game[18] = null;
        game[17] = "";
        ((int[]) game[21])[4] = 0;
        ((int[]) game[21])[5] = 0;
        // Sixteen rows of "" keep copyVisitedParties in bounds and make hasVisitedParties false.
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

    public static final String getPassword(Object[] game) {
        return ((String) (game[12]));
    }

    public static final String getPartyName(Object[] game) {
        return ((String) (game[13]));
    }

    public static final String getPartyPasscode(Object[] game) {
        return ((String) (game[15]));
    }

    private static String getServicePath(int urlID) {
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

    public static final void requestNewAccount(Object[] game, String playerName) {
        ((long[]) game[32])[0] = 0;
        game[11] = (playerName);
        game[20] = (new int[] { 100, 6, 113, 103, 105, 112, 114 });
        ((int[]) game[21])[8] = 3;
        ((int[]) game[21])[9] = 0;
    }

    public static final void requestLogin(Object[] game, String username, String password) {
        ((long[]) game[32])[0] = 0;
        game[11] = (username);
        game[12] = (password);
        // Username and password are kept in game[11] and game[12] for the queued steps.
        game[20] = (new int[] { 101, 6, 113, 108, 107, 112, 114 });
        ((int[]) game[21])[8] = 3;
        ((int[]) game[21])[9] = 0;
    }

    public static final void requestCreateParty(Object[] game, String partyName) {
        ((long[]) game[32])[0] = 0;
        // The party name is stored in game[14] before the three-step sequence is queued.
        game[14] = partyName;
        game[20] = (new int[] { 6, 102, 114 });
        ((int[]) game[21])[8] = 3;
        ((int[]) game[21])[9] = 0;
    }

    public static final void requestJoinParty(Object[] game, String passcode) {
        ((long[]) game[32])[0] = 0;
        // The passcode goes to game[16], and requestJoinAnyParty passes null through this same path.
        game[16] = (passcode);
        game[20] = (new int[] { 6, 104, 114, 108, 6, 113, 106, 109, 107, 112, 114 });
        ((int[]) game[21])[8] = 3;
        ((int[]) game[21])[9] = 0;
    }

    public static final void requestJoinAnyParty(Object[] game) {
        // Queues the same sequence as requestJoinParty, only with game[16] set to null.
        requestJoinParty(game, null);
    }
    private static Hashtable copyTable(Hashtable t) {
        Hashtable newTable = new Hashtable();
        Enumeration keys = t.keys();
        while (keys.hasMoreElements()) {
            Object obj = keys.nextElement();
            newTable.put(obj, t.get(obj));
        }
        return newTable;
    }

    public static void initSession(Object[] data, GameScreen screen) {
        data[0] = new boolean[3];
        data[21] = new int[12];
        data[32] = new long[1];
        data[17] = "";
        ((int[]) data[21])[6] = 1;
        ((int[]) data[21])[7] = 0;
        data[2] = new String[16][2];
        data[24] = screen;
        int cid = Integer.parseInt(getString(2));
        ((int[]) data[21])[0] = cid;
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

    public static int getTrophyImageId(int key) {
        if (trophyImageIds != null) {
            String s = (String) trophyImageIds.get(Integer.toString(key));
            if (s == null) {
                return -1;
            }
            return Integer.parseInt(s);
        }
        return -1;
    }

    public static String getTrophyName(int key) {
        String entry = "";
        if (trophyNames != null) {
            entry = (String) trophyNames.get(Integer.toString(key));
            if (entry != null) {
                int pos = entry.indexOf("=");
                if (pos > 0) {
                    entry = entry.substring(0, pos);
                }
            } else {
                entry = "";
            }
        }
        return entry;
    }

    public static String[] getTrophyNames() {
        if (trophyNames == null) {
            return null;
        }
        java.util.Enumeration vals = trophyNames.elements();
        String[] names = new String[trophyNames.size()];
        int i = 0;
        while (vals.hasMoreElements()) {
            String str = (String) vals.nextElement();
            int pos = str.indexOf("=");
            if (pos != -1) {
                names[i] = str.substring(0, pos);
            } else {
                names[i] = str;
            }
            ++i;
        }
        return names;
    }

    public static String getTrophyDescription(int key) {
        String entry = "";
        if (trophyNames != null) {
            entry = (String) trophyNames.get(Integer.toString(key));
            if (entry != null) {
                int pos = entry.indexOf("=");
                if (pos > 0) {
                    entry = entry.substring(pos + 1, entry.length());
                }
            } else {
                entry = "";
            }
        }
        return entry;
    }

    private static void handleListResponse(Object[] data, Hashtable reply) {
        try {
            int retc = ((Integer) reply.get("retc")).intValue();
            if (retc != 0) {
                String errMsg = (String) reply.get("msg");
                showErrorScreen(data, localizedStrings[18], errMsg);
            } else {
                Vector boards = (Vector) reply.get("lb");
                data[4] = new Hashtable();
                data[30] = new Vector();
                for (int i = 0; i < boards.size(); ++i) {
                    Hashtable board = (Hashtable) boards.elementAt(i);
                    String key = (String) board.get("nm");
                    Hashtable value = new Hashtable();
                    value.put("description", board.get("tl"));
                    value.put("groupId", board.get("gid"));
                    ((Hashtable) data[4]).put(key, value);
                    ((Vector) data[30]).addElement(key);
                }
                long time = System.currentTimeMillis();
                ((long[]) data[32])[0] = time;
                ((int[]) data[21])[8] = 0;
            }
        } catch (Exception ex) {
            showErrorScreen(data, localizedStrings[18], localizedStrings[12]);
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
                String st = localizedStrings[3];
                showMessageScreen(data, localizedStrings[1], st);
                ((Hashtable) data[5]).put("maxtop", new Integer(5));
                ((Hashtable) data[5]).put("maxadj", new Integer(3));
                ((Hashtable) data[5]).put("md", new Boolean(true));
                String tableName = joinNames(data);
                ((Hashtable) data[5]).put("table", tableName);
                break;
            }

            case 108: {
                ((int[]) data[21])[8] = 108;
                String st = localizedStrings[6];
                showMessageScreen(data, localizedStrings[1], st);
                break;
            }

            case 100: {
                ((int[]) data[21])[8] = 100;
                String title = localizedStrings[1];
                String text = localizedStrings[2];
                int min = 1000;
                int max = 10000;
                // Four-digit PIN scrambled from the clock
                int rnd = ((int) System.currentTimeMillis() + 1) * -1644122275;
                int pin = ((rnd + 1) * -1644122275) ^ (rnd >> 8);
                pin = ((pin + 1) * -1644122275 + 1) * -1644122275;
                pin = ((pin >> 16) & 0xFFFF) % (max - min);
                pin += min;
                if (data[11] == null || ((String) data[11]).equals("")) {
                    data[11] = "guest";
                }
                data[12] = new StringBuffer().append("").append(pin).toString();
                showMessageScreen(data, title, text);
                ((Hashtable) data[5]).put("accountName", (String) data[11]);
                ((Hashtable) data[5]).put("pin", (String) data[12]);
                ((Hashtable) data[5]).put("c", (String) data[7]);
                ((Hashtable) data[5]).put("var", new Boolean(true));
                break;
            }

            case 109: {
                ((int[]) data[21])[8] = 109;
                String text = localizedStrings[7];
                showMessageScreen(data, localizedStrings[1], text);
                if (((int[]) data[21])[10] != 0) {
                    if ((getAvatarData(data).getChipTotal()) < ((int[]) data[21])[11] + ((int[]) data[21])[10]) {
                        ((int[]) data[21])[7] += ((int[]) data[21])[10];
                    }
                }
                ((int[]) data[21])[10] = ((int[]) data[21])[7];
                ((int[]) data[21])[11] = getAvatarData(data).getChipTotal();
                int chips = ((int[]) data[21])[7];
                ((int[]) data[21])[7] = 0;
                ((Hashtable) data[5]).put("ucnt", new Integer(((int[]) data[21])[6]));
                ((int[]) data[21])[6] = ((int[]) data[21])[6] + 1;
                ((Hashtable) data[5]).put("ngame", new Integer(1));
                ((Hashtable) data[5]).put("chips", new Integer(chips));
                Hashtable t = new Hashtable();
                t.put("PT-SC", new Integer[]{
                            new Integer(chips)
                        });
                Hashtable t2 = new Hashtable();
                t2.put("LT-SC", new Integer[]{
                            new Integer(chips)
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
                String text = localizedStrings[4];
                showMessageScreen(data, localizedStrings[1], text);
                break;
            }

            case 101: {
                ((int[]) data[21])[8] = 101;
                String s = localizedStrings[0];
                String outstr = fillPlaceholders(s, new String[]{
                            (String) data[11]
                        });
                showMessageScreen(data, localizedStrings[1], outstr);
                ((Hashtable) data[5]).put("un", (String) data[11]);
                ((Hashtable) data[5]).put("pin", (String) data[12]);
                ((Hashtable) data[5]).put("var", new Boolean(true));
                break;
            }

            case 102: {
                ((int[]) data[21])[8] = 102;
                String text = localizedStrings[9];
                showMessageScreen(data, localizedStrings[1], text);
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
                String text = localizedStrings[10];
                showMessageScreen(data, localizedStrings[1], text);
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
                showMessageScreen(data, localizedStrings[1], localizedStrings[8]);
                ((Hashtable) data[5]).put("rp", new Boolean(true));
                Hashtable profile = copyTable(getAvatarData(data).toHashtable());
                Hashtable props = copyTable((Hashtable) (getAvatarData(data).toHashtable().get("props")));
                props.remove("scr");
                profile.put("props", props);
                profile.remove("name");
                ((Hashtable) data[5]).put("prof", profile);
                break;
            }

            case 106: {
                submitProfileChange(data);
                break;
            }

            case 107: {
                ((int[]) data[21])[8] = 107;
                String text = localizedStrings[11];
                showMessageScreen(data, localizedStrings[1], text);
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
                showMessageScreen(data, localizedStrings[1], localizedStrings[19]);
                break;
            }

            case 113: {
                ((int[]) data[21])[8] = 113;
                showMessageScreen(data, localizedStrings[1], "");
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
            v.addElement(getServicePath(curState));
            processStep(data);
        } else {
            ((int[]) data[21])[8] = curState;
            chooseLocale(data);
            String path = getServicePath(((int[]) data[21])[8]);
            data[1] = new NetworkClient((String) data[8]);
            ((NetworkClient) data[1]).send((String) data[10], new StringBuffer().append("/").append(((int[]) data[21])[2]).append(path).toString(), (Hashtable) data[5]);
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
        String[][] cells = null;
        Hashtable h = null;
        if ((Hashtable) data[4] != null) {
            if (i < getNames(data).length) {
                h = (Hashtable) ((Hashtable) data[4]).get(getNames(data)[i]);
                if (h == null) {
                    cells = null;
                } else {
                    if (h.containsKey("cols")) {
                        int cols = ((Integer) h.get("cols")).intValue();
                        int rows = ((Integer) h.get("rows")).intValue();
                        int k = 0;
                        cells = new String[rows][cols];
                        Vector v = (Vector) h.get("table");
                        if (v == null) {
                            cells = null;
                        } else {
                            for (int j = 0; j < v.size(); j++) {
                                Hashtable t = (Hashtable) v.elementAt(j);
                                Integer[] arr = (Integer[]) t.get("rank");
                                if (arr != null) {
                                    for (k = 0; k < arr.length; k++) {
                                        cells[k][j] = new StringBuffer().append("").append(arr[k].intValue()).toString();
                                    }
                                }
                                String[] names = (String[]) t.get("user");
                                if (names != null) {
                                    for (k = 0; k < names.length; k++) {
                                        cells[k][j] = new StringBuffer().append("").append(names[k]).toString();
                                    }
                                }
                                Integer[] scores = null;
                                scores = (Integer[]) t.get("LT-SC");
                                if (scores == null) {
                                    scores = (Integer[]) t.get("PT-SC");
                                }
                                if (scores != null) {
                                    for (k = 0; k < scores.length; k++) {
                                        cells[k][j] = new StringBuffer().append("").append(scores[k].intValue()).toString();
                                    }
                                }
                            }
                        }
                    } else {
                        cells = null;
                    }
                }
            }
        }
        if (cells == null) {
            ranks = localizedStrings[21];
        } else {
            int lastIdx = 0;
            for (int j = 0; j < cells.length; j++) {
                try {
                    int idx = Integer.parseInt(cells[j][0]);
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
                for (int k = 0; k < cells[j].length; k++) {
                    if (cells[j][k] != null) {
                        ranks = new StringBuffer().append(ranks).append(cells[j][k]).toString();
                        if (k == cells[j].length - 2) {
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
    private static Style primaryElement;
    private static Style secondaryElement;
    private static Style tertiaryElement;
    private static Style[] elements;
    private static Style extraElement;

    private static void handleTablesResponse(Object[] data, Hashtable reply) {
        try {
            int retc = ((Integer) reply.get("retc")).intValue();
            if (retc != 0) {
                String errMsg = (String) reply.get("msg");
                showErrorScreen(data, localizedStrings[18], errMsg);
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
            showErrorScreen(data, localizedStrings[18], localizedStrings[12]);
            ex.printStackTrace();
        }
    }

    private static void submitProfileChange(Object[] data) {
        ((int[]) data[21])[8] = 106;
        String st = localizedStrings[5];
        showMessageScreen(data, localizedStrings[1], st);
        Hashtable h = new Hashtable();
        Hashtable profile = copyTable(getAvatarData(data).toHashtable());
        Vector pending = ((Avatar) data[19]).getPendingItems();
        pending.trimToSize();
        for (int i = 0; i < pending.size(); i++) {
            ((Vector) profile.get("inv")).addElement(pending.elementAt(i));
        }
        ((Avatar) data[19]).clearPendingItems();
        int d = ((Avatar) data[19]).getGamesPlayed();
        ((int[]) data[21])[4] = d;
        d = ((Avatar) data[19]).getGamesWon();
        ((int[]) data[21])[5] = d;
        Hashtable props = copyTable((Hashtable) (getAvatarData(data).toHashtable().get("props")));
        props.remove("scr");
        profile.put("props", props);
        profile.remove("name");
        profile.remove("chips");
        h.put("change", profile);
        ((Hashtable) data[5]).put("prof", h);
    }

    private static void applyProfileUpdate(Object[] data, Hashtable reply) {
        Hashtable profile = (Hashtable) reply.get("prof");
        String stateStr = describeState(profile);
        if ((String) data[17] == null || !((String) data[17]).equals(stateStr)) {
            data[17] = stateStr;
            profile.put("name", (String) data[11]);
            int gamesPlayed = getAvatarData(data).getGamesPlayed();
            int gamesWon = ((Avatar) data[19]).getGamesWon();
            int flag1 = ((Avatar) data[19]).getFlag1();
            int flag2 = ((Avatar) data[19]).getFlag2();
            int flag3 = ((Avatar) data[19]).getFlag3();
            int flag4 = ((Avatar) data[19]).getFlag4();
            int flag5 = ((Avatar) data[19]).getFlag5();
            int flag6 = ((Avatar) data[19]).getFlag6();
            int flag7 = ((Avatar) data[19]).getFlag7();
            int level = ((Avatar) data[19]).getLevel();
            getAvatarData(data).fromHashtable(profile);
            for (int i = gamesPlayed - ((int[]) data[21])[4]; i > 0; i--) {
                ((Avatar) data[19]).startRound();
            }
            gamesPlayed = ((Avatar) data[19]).getGamesPlayed();
            ((int[]) data[21])[4] = gamesPlayed;
            for (int i = gamesWon - ((int[]) data[21])[5]; i > 0; i--) {
                ((Avatar) data[19]).recordWin();
            }
            gamesWon = ((Avatar) data[19]).getGamesWon();
            ((int[]) data[21])[5] = gamesWon;
            if (flag1 == 1) {
                ((Avatar) data[19]).useFlag1();
            }
            if (flag2 == 1) {
                ((Avatar) data[19]).useFlag2();
            }
            if (flag3 == 1) {
                ((Avatar) data[19]).useFlag3();
            }
            if (flag4 == 1) {
                ((Avatar) data[19]).useFlag4();
            }
            if (flag5 == 1) {
                ((Avatar) data[19]).useFlag5();
            }
            if (flag6 == 1) {
                ((Avatar) data[19]).useFlag6();
            }
            if (flag7 == 1) {
                ((Avatar) data[19]).useFlag7();
            }
            if (level > ((Avatar) data[19]).getLevel()) {
                ((Avatar) data[19]).setLevel(level);
            }
            getAvatarData(data).setChips(((int[]) data[21])[7]);
        }
        ((int[]) data[21])[8] = 0;
    }
    private static byte[] readBuffer;
    public static int[] lookupTable;

    /**
     * Loads the strings only for game 1 and only once. A second call does nothing until
     * clearStrings() sets the array back to null.
     */
    public static void loadStrings(int game)
    {
        if (game == 1 && localizedStrings == null)
        {
            localizedStrings = new String[localizedStringIds.length];

            for (int i = 0; i < localizedStringIds.length; ++i)
            {
                localizedStrings[i] = readString(localizedStringIds[i]);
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
    private static void handleResponse(Object[] game, int context, Hashtable reply)
    {
        // Any exception below, such as a missing "retc" key or a reply value of the wrong type,
        // ends at the outer catch and shows the generic error text localizedStrings[12].
        try
        {
            // A nonzero retc is a server-side failure. Zero means success, and the reply is then
            // handled by context.
            int retc = ((Integer)reply.get("retc")).intValue();
            if (retc != 0)
            {
                // For retc 3, request 101 is put at the front of the queue in game[20] unless it
                // is already first, and the step is set to 3 so that processStep runs again. For
                // example {104, 112} becomes {101, 104, 112}. The check on slot 0 stops a second
                // 101 from being stacked on a repeated retc 3.
                if (retc == 3 && ((int[])game[20])[0] != 101)
                {
                    // queue request 101 in front of the pending ones
                    int[] queue = new int[((int[])game[20]).length + 1];
                    queue[0] = 101;
                    for (int i = 0; i < ((int[])game[20]).length; ++i)
                    {
                        queue[i + 1] = ((int[])game[20])[i];
                    }
                    game[20] = queue;
                    ((int[])game[21])[8] = 3;
                    ((int[])game[21])[9] = 0;
                }
                else
                {
                    // For every other nonzero retc, the error menu shows the server's "msg" text
                    // under the title localizedStrings[18].
                    showErrorScreen(game, localizedStrings[18], (String)reply.get("msg"));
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
                    game[9] = (String)reply.get("tok");
                    ((int[])game[21])[6] = 1;
                    if (reply.get("un") != null)
                    {
                        game[11] = (String)reply.get("un");
                    }
                    ((int[])game[21])[8] = 0;
                    return;
                case 101:
                    try
                    {
                        // retc is read again here because this branch has its own catch, which
                        // shows the generic error and returns instead of using the outer handler.
                        retc = ((Integer)reply.get("retc")).intValue();

                        if (retc != 0)
                        {
                            showErrorScreen(game, localizedStrings[18], (String)reply.get("msg"));
                            return;
                        }
                        game[9] = (String)reply.get("tok");
                        ((int[])game[21])[6] = 1;
                        ((int[])game[21])[8] = 0;
                    }
                    catch (Exception ex)
                    {
                        showErrorScreen(game, localizedStrings[18], localizedStrings[12]);
                        ex.printStackTrace();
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

                    ((int[])game[21])[3] = ((Integer)reply.get("cafeid")).intValue();
                    game[15] = (String)reply.get("passcode");
                    game[13] = (String)reply.get("name");
                    game[3] = (Hashtable)reply.get("pr");
                    game[25] = (Vector)reply.get("ava");
                    ((int[])game[21])[8] = 0;

                    // Add the previous party to the visited parties list if needed
                    String partyName = (String)game[13];
                    String passcode = (String)game[15];
                    // Slot 0 of the visited-parties table game[2] holds the party that was current
                    // before this reply. Each row is {name, passcode}.
                    String previous = ((String[][])game[2])[0][1];
                    // The table changes only when the passcode differs from the one in slot 0. If
                    // the previous party is not listed in a later row, every row moves down one
                    // place and the last row drops off, so the old party survives in row 1. If it
                    // is already listed, slot 0 is just overwritten.
                    if (!previous.equals(passcode))
                    {
                        boolean unlisted = true;
                        for (int i = 1; i < ((String[][])game[2]).length; i++)
                        {
                            if (((String[][])game[2])[i][1].equals(previous))
                            {
                                unlisted = false;
                                break;
                            }
                        }
                        if (unlisted)
                        {
                            new StringBuffer().append("Addding old party to visited parties list. Name: ")
                                    .append(partyName).append(", passcode: ").append(passcode).toString();
                            for (int i = ((String[][])game[2]).length - 1; i > 0; i--)
                            {
                                ((String[][])game[2])[i][0] = ((String[][])game[2])[i - 1][0];
                                ((String[][])game[2])[i][1] = ((String[][])game[2])[i - 1][1];
                            }
                        }

                        ((String[][])game[2])[0][0] = partyName;
                        ((String[][])game[2])[0][1] = passcode;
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
                    Hashtable profile = (Hashtable)reply.get("prof");
                    profile.put("name", reply.get("name"));
                    getAvatarData(game).fromHashtable(profile);
                    game[17] = describeState(profile);
                    ((int[])game[21])[8] = 0;
                    return;
                }
                case 106:
                    {
                        retc = ((Integer)reply.get("retc")).intValue();
                        if (retc != 0)
                        {
                            showErrorScreen(game, localizedStrings[18], (String)reply.get("msg"));
                            return;
                        }

                        // Needs no data from the reply: game[17] is rebuilt from the avatar's own
                        // current table.
                        game[17] = describeState(getAvatarData(game).toHashtable());
                        ((int[])game[21])[8] = 0;
                    }
                    return;
                case 108:
                    applyProfileUpdate(game, reply);
                    return;
                case 109:
                    try
                    {
                        retc = ((Integer)reply.get("retc")).intValue();
                        if (retc != 0)
                        {
                            showErrorScreen(game, localizedStrings[18], (String)reply.get("msg"));
                            return;
                        }
                        ((int[])game[21])[7] = 0;
                        ((int[])game[21])[10] = 0;
                        ((int[])game[21])[11] = 0;
                        ((GameScreen)game[24]).saveFramework();
                        ((int[])game[21])[8] = 0;
                    }
                    catch (Exception ex)
                    {
                        showErrorScreen(game, localizedStrings[18], localizedStrings[12]);
                        ex.printStackTrace();
                    }
                    return;
                case 110:
                    handleListResponse(game, reply);
                    return;
                case 111:
                    handleTablesResponse(game, reply);
                    return;
                case 112:
                    try
                    {
                        retc = ((Integer)reply.get("retc")).intValue();
                        if (retc != 0)
                        {
                            showErrorScreen(game, localizedStrings[18], (String)reply.get("msg"));
                            return;
                        }
                        Vector trophies = (Vector)reply.get("tro");
                        // The trophy caches are replaced as a whole, keyed by the decimal text of
                        // each "tag". A reply with tag 7 gives trophyNames.get("7") for the name and
                        // trophyImageIds.get("7") for the description.
                        trophyNames = new Hashtable();
                        trophyImageIds = new Hashtable();
                        for (int i = 0; i < trophies.size(); ++i)
                        {
                            Hashtable trophy = (Hashtable)trophies.elementAt(i);
                            Integer id = (Integer)trophy.get("tag");
                            String name = (String)trophy.get("name");
                            String desc = (String)trophy.get("desc");
                            trophyNames.put("" + id.intValue(), name);
                            trophyImageIds.put("" + id.intValue(), desc);
                        }
                        ((int[])game[21])[8] = 0;
                    }
                    catch (Exception ex)
                    {
                        showErrorScreen(game, localizedStrings[18], localizedStrings[12]);
                        ex.printStackTrace();
                    }
                    return;
                case 113:
                    // The step is set back to 0 before the strings are read. A missing key leaves
                    // the matching field null instead of throwing.
                    ((int[])game[21])[8] = 0;
                    GameResources.hotCode = (String)reply.get("hotc");
                    GameResources.hotLabel = (String)reply.get("hclabel");
                    GameResources.hotLink = (String)reply.get("hclink");
                    return;
                case 114:
                    // A combined reply is split into one nested reply per request, and each is
                    // handled on its own.
                    dispatchResponse(game, reply);
                    break;
                default:
                    break;
                }
            }
        } catch (Exception ex)
        {
            // This message needs localizedStrings, so it relies on loadStrings(1) having run
            // first.
            showErrorScreen(game, localizedStrings[18], localizedStrings[12]);
            ex.printStackTrace();
        }
    }

    /** Handles a combined response: each key holds the response for one request */
    private static void dispatchResponse(Object[] game, Hashtable reply)
    {
        // retc is taken out first so that every key left in the table is a per-request entry. Each
        // nested table must carry its own "retc", because handleResponse reads it.
        reply.remove("retc");
        Enumeration e = reply.keys();
        String k;

        while (e.hasMoreElements())
        {
            k = (String)e.nextElement();
            Hashtable requestReply = (Hashtable)reply.get(k);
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
            handleResponse(game, context, requestReply);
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
            catch (Exception ex)
            {
                ex.printStackTrace();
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
                ((Menu)game[23]).paintAt(g, 0, 0);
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
                ((Menu)game[22]).paintAt(g, 0, 0);
            }
            break;
        }
    }

    /** Forwards key events to the topmost menu */
    public static final void handleInput(Object[] game, int key, int evt)
    {
        // Computed before the switch because the close check at the end compares it with KEY_NUM5.
        int digit = keyToDigit(key);

        switch (((int[])game[21])[8])
        {
        case 0:
        case 2:
        case 3:
        case 4:
        case 5:
            break;
        case 1:
            if (game[23] != null)
            {
                ((Menu)game[23]).keyPressed(key, evt);
            }
            break;
        default:
            ((Menu)game[22]).keyPressed(key, evt);
            break;
        }

        // Runs after the key has been passed to the current menu. It opens the error menu with
        // text 13, which sets the step to 1. Because the close check below needs key 1 or digit
        // KEY_NUM5, this same event cannot close it again.
        if (evt == 3 && key == 11)
        {
            showErrorScreen(game, localizedStrings[18], localizedStrings[13]);
        }

        // close the error screen on key 1 or '5'
        if (((int[])game[21])[8] == 1 && (evt == 3 && key == 1
                || evt == 0 && digit == KEY_NUM5))
        {
            ((int[])game[21])[8] = 4;
        }
    }

    /**
     * The given Style becomes the extra item that showMessageScreen adds to its messages.
     */
    public static void setExtraStyle(Style imgLink)
    {
        extraStyle = imgLink;
    }

    /**
     * Builds a new main menu in game[22] with softKeys[1] set to 11. It holds an optional title
     * label, the extraStyle item when one is set, and the subtext. It then raises the relayout
     * flag and shows the menu through GameScreen.
     */
    private static void showMessageScreen(Object[] game, String title, String subtext)
    {
        ((boolean[])game[0])[2] = true;
        game[22] = new Menu();
        ((Menu)game[22]).init(1, 2, 3);
        ((Menu)game[22]).setLayout(2);
        ((Menu)game[22]).softKeys[1] = 11;
        if (title != null && title != "")
        {
            ((Menu)game[22]).setTitle(title, (Image)null, 1);
        }

        if (extraStyle != null) ((Menu)game[22]).setEntry(0, 1, null, extraStyle, 0);
        ((Menu)game[22]).setEntry(1, 1, subtext, (Style)null, 0);
        ((GameScreen)game[24]).layoutRow(-1, (Menu)game[22]);
    }

    /**
     * Sets the step to 1 first. From then on update() stops polling, handleInput sends keys to
     * game[23], and render paints the new error menu.
     */
    private static void showErrorScreen(Object[] game, String title, String subtext)
    {
        ((int[])game[21])[8] = 1;
        ((boolean[])game[0])[2] = true;
        game[23] = new Menu();
        ((Menu)game[23]).init(1, 2, 0);
        ((Menu)game[23]).setLayout(2);

        ((GameScreen)game[24]).setOption(-1, (Menu)game[23], 1, 2, 0);
        ((GameScreen)game[24]).setMenuSoftKey((Menu)game[23], 1, 0);

        // The title label is added only for a non-null title. The subtext is always added as a
        // single item.
        if (title != null && title != "")
        {
            ((GameScreen)game[24]).setPage(-1, (Menu)game[23], title, (Image)null, 1);
        }

        ((GameScreen)game[24]).addListItem(-1, (Menu)game[23], 0, 1, subtext, null, null, 0);
        ((GameScreen)game[24]).layoutRow(-1, (Menu)game[23]);
    }

    /** Builds notices on new avatars, levels, achievements and items */
    private static void buildRosterNotices(Object[] game)
    {
        // toAvatarArray turns the old (game[26]) and new (game[25]) avatar vectors into arrays.
        // Notices are added to game[27] in pairs: the text, then an Integer with the avatar's
        // team.
        Avatar[] old = toAvatarArray((Vector)game[26]);
        Avatar[] current = toAvatarArray((Vector)game[25]);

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

        for (int i = 0; i < current.length; ++i)
        {
            String name = current[i].getName();
            // Avatars are matched by name. An index of -1 means the avatar was not in the old
            // list, and only a single "new avatar" notice is made for it.
            int oldIndex = -1;
            for (int ii = 0; ii < old.length; ++ii)
            {
                if (name.equals(old[ii].getName()))
                {
                    oldIndex = ii;
                    break;
                }
            }
            if (oldIndex < 0)
            { // new avatar in home
                String buf = fillPlaceholders(localizedStrings[14], new String[] { name, });

                ((Vector)game[27]).addElement(buf);
                ((Vector)game[27]).addElement(new Integer(current[i].getTeam()));
            }
            else
            {
                // check level increase
                int newLevel;
                // The new level is passed as the third format argument.
                // A rise from level 3 to 5 gives the arguments {name, name, "5"}.
                if ((newLevel = current[i].getLevel()) > old[oldIndex].getLevel())
                {
                    String buf = fillPlaceholders(localizedStrings[15],
                              new String[]  { name, name, newLevel + "",});

                    ((Vector)game[27]).addElement(buf);
                    ((Vector)game[27]).addElement(new Integer(current[i].getTeam()));
                }

                // check achievements
                Vector newAchievements = current[i].getAchievements();
                Vector oldAchievements = old[oldIndex].getAchievements();
                // The new achievement list is expected to extend the old one, so only entries from
                // index oldAchievements.size() onward are reported. Old 2 and new 4 report indices
                // 2 and 3.
                if (newAchievements.size() > oldAchievements.size())
                {
                    for (int ii = oldAchievements.size(); ii < newAchievements.size(); ++ii)
                    {
                        Achievement a = (Achievement)newAchievements.elementAt(ii);
                        String buf = fillPlaceholders(localizedStrings[16],
                                  new String[]  { name, a.getName(),});

                        ((Vector)game[27]).addElement(buf);
                        ((Vector)game[27]).addElement(new Integer(current[i].getTeam()));
                    }
                }

                // check all items
                int team = current[i].getTeam();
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
                        if (!old[oldIndex].hasItem(cat, n)
                                && current[i].hasItem(cat, n))
                        {
                            String buf = fillPlaceholders(localizedStrings[17],
                                      new String[]  { name, readString(ItemTable.items[cat][n][3]),});

                            ((Vector)game[27]).addElement(buf);
                            ((Vector)game[27]).addElement(new Integer(current[i].getTeam()));
                        }
                    }
                }
            }
        }
    }

    /** Builds notices on changed status texts */
    private static void buildProfileNotices(Object[] game)
    {
        Avatar[] old = toAvatarArray((Vector)game[26]);
        Avatar[] current = toAvatarArray((Vector)game[25]);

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

        for (int i = 0; i < current.length; ++i)
        {
            String name = current[i].getName();
            int oldIndex = -1;
            for (int ii = 0; ii < old.length; ++ii)
            {
                if (name.equals(old[ii].getName()))
                {
                    oldIndex = ii;
                    break;
                }
            }
            // A new avatar is always listed, even when its status text is empty.
            if (oldIndex < 0)
            { // new avatar in home
                ((Vector)game[28]).addElement(name + " : " + current[i].getStatusText());
                ((Vector)game[28]).addElement(new Integer(current[i].getTeam()));
            }
            else
            {
                String newStatus = current[i].getStatusText();
                String oldStatus = old[oldIndex].getStatusText();
                // A known avatar is listed only when its status changed to a non-empty text, so a
                // status that was cleared makes no notice.
                if (!newStatus.equals(oldStatus) && !newStatus.equals(""))
                { // not blank and different
                    ((Vector)game[28]).addElement(name + " : " + newStatus + "\\n");
                    ((Vector)game[28]).addElement(new Integer(current[i].getTeam()));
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
        Avatar[] old = toAvatarArray((Vector)game[29]);
        Avatar[] current = toAvatarArray((Vector)game[25]);

        if ((Vector)game[31] == null)
        {
            // Created once and kept between calls as a rolling log. Only clearMessages removes it.
            game[31] = new Vector(16);
        }

        Vector newMsgs = new Vector(16);

        for (int i = 0; i < current.length; ++i)
        {
            Avatar avatar = current[i];
            String name = avatar.getName();
            // Set to true for an avatar with messages that has no name match in old. All of that
            // avatar's messages are then taken as new.
            boolean added = true;

            new StringBuffer().append("Processing avatar: ").append(name).toString();

            if (avatar.hasMessages())
            {
                for (int a2 = 0; a2 < old.length; ++a2)
                {
                    Avatar oldAvatar = old[a2];
                    if (avatar.getName().equals(oldAvatar.getName()))
                    {
                        added = false;
                        String[] msg = avatar.getMessages();
                        String[] msgO = oldAvatar.getMessages();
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
        trophyNames = null;
        trophyImageIds = null;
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
    /**
     * Milliseconds since the scroll screen last settled on a column; it drives the marquee phase
     * of over-wide text in drawScroll.
     */
    private static int scrollTime;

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
        int offsetX = ((int[]) data[1])[10] >> 8;
        int trackY = ((int[]) data[1])[4] + ((int[]) data[1])[14];
        int tableHeight = ((int[]) data[1])[5];
        drawBackgroundTiles(g, trackY, tableHeight);
        int lineHeight = ((int[]) data[1])[13];
        fillLine(g, ((int[]) data[1])[4]);
        String label = (String) data[4];
        drawText(g, label, centerX(label), ((int[]) data[1])[4], 1);
        int topY = ((int[]) data[1])[4] + lineHeight + 8;
        for (int col = 0; col < 16; col++) {
            int textY = topY - ((int[]) data[1])[13] / 6;
            // Column x is the offset plus an 8 pixel margin plus width times column; a column is
            // drawn only if part of it lies on screen.
            int colX = offsetX + 8 + ((int[]) data[1])[12] * col;
            if (colX + ((int[]) data[1])[12] >= 0 && colX <= screenWidth) {
                label = ((String[]) data[2])[col];
                drawText(g, label, centerX(label) + offsetX + ((int[]) data[1])[12] * col, textY, 1);
            }
        }
        // A non-negative slot 8 limits row drawing to the band from slot 8 down for slot 7 pixels.
        if (((int[]) data[1])[8] > -1) {
            g.setClip(0, ((int[]) data[1])[8], screenWidth, ((int[]) data[1])[7]);
        }
        for (int col = 0; col < 16; col++) {
            int itemY = ((int[]) data[1])[4] + lineHeight + rowHeight + 16;
            if (((int[]) data[1])[8] > 0) {
                // When a row band exists, rows start at its top shifted up by the vertical offset
                // in slot 9.
                itemY = ((int[]) data[1])[8] - ((int[]) data[1])[9];
            }
            int itemX = offsetX + 8 + ((int[]) data[1])[12] * col;
            if (itemX + ((int[]) data[1])[12] >= 0 && itemX <= screenWidth) {
                for (int row = 0; row < 7; row++) {
                    String text = ((String[][]) data[3])[row][col];
                    Object[] font = fonts[1];
                    int maxWidth = screenWidth - 8;
                    int step = ((int[]) data[1])[14];

                    int cursor;
                    if ((cursor = Menu.stringWidth(font, text)) <= maxWidth) {
                        // Text that fits is centred vertically in the row step; (step -
                        // textHeight) >> 1 is half the spare height.
                        Menu.drawString(font, g, text, itemX, itemY + (step - Menu.fontHeight(font) >> 1), Graphics.TOP | Graphics.LEFT);
                    } else {
                        // text too wide: pause, scroll left, pause, scroll back
                        int originX = g.getClipX();
                        int originY = g.getClipY();
                        int clipW = g.getClipWidth();
                        int clipH = g.getClipHeight();
                        g.clipRect(itemX, itemY, maxWidth, instance.getHeight());
                        // The marquee holds for 2000 ms, slides left 1 pixel per 40 ms over the
                        // extra width, holds 2000 ms, then slides back. For an extra of 10:
                        // holdStart 2400, holdEnd 4400, cycle 4800; phase 2200 gives -5, phase
                        // 3000 gives -10, and phase 4600 gives -5.
                        int extra = cursor - maxWidth;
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
                        Menu.drawString(font, g, text, itemX + cursor, itemY + (step - Menu.fontHeight(font) >> 1), Graphics.TOP | Graphics.LEFT);
                        g.setClip(originX, originY, clipW, clipH);
                    }
                    itemY += ((int[]) data[1])[14];
                    int footerY = screenHeight - footerHeight;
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
            int arrowY = topY + (lineHeight - leftArrowSprite.getHeight()) / 2 - 2;
            if (lineHeight(1) == 18) {
                arrowY -= 2;
            }
            // Left and right arrows appear only when a previous or next column exists among 0 to
            // 15.
            if (((int[]) data[1])[15] > 0) {
                drawArrow(g, 8, arrowY, (byte) 1);
            }
            if (((int[]) data[1])[15] < 15) {
                drawArrow(g, screenWidth - rightArrowSprite.getWidth(), arrowY, (byte) 0);
            }
            if (((int[]) data[1])[8] > 0) {
                if (((int[]) data[1])[9] > 0) {
                    drawArrow(g, screenWidth / 2 - upArrowSprite.centerOffset(), ((int[]) data[1])[4] + ((int[]) data[1])[13] + ((int[]) data[1])[14], (byte) 2);
                }
                // The down arrow appears while at least two more row steps of content lie below
                // the visible band.
                if (((int[]) data[1])[9] + (((int[]) data[1])[14] << 1) < ((int[]) data[1])[6] - ((int[]) data[1])[7]) {
                    drawArrow(g, screenWidth / 2 - downArrowSprite.centerOffset(), ((int[]) data[1])[8] + ((int[]) data[1])[7], (byte) 3);
                }
            }
        }
    }

    /**
     * In events 0 to 2, digit keys 2, 6, 4 and 8 map to bits 4, 2, 1 and 8 of slot 1; events 0
     * and 2 set the bit and event 1 clears it. Event 3 stores the raw key as the pending key, and
     * other keys or events change nothing.
     */
    public static final void handleStatsKey(Object[] data, int key, int event) {
        if (event == 0 || event == 1 || event == 2) {
            int arrow = 0;
            switch (keyToDigit(key)) {
                case KEY_NUM2:
                    arrow = 4;
                    break;
                case KEY_NUM6:
                    arrow = 2;
                    break;
                case KEY_NUM4:
                    arrow = 1;
                    break;
                case KEY_NUM8:
                    arrow = 8;
                    break;
            }
            if (event == 0 || event == 2) {
                ((int[]) data[1])[1] |= arrow;
            } else {
                ((int[]) data[1])[1] &= ~arrow;
            }
        } else if (event == 3) {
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

    private static boolean enabled;

    private static String[][] strings;


    public static final void populateStats(Object[] state, int mode) {
        if (mode == 0) {
            state[4] = readString(2883588);
            ((String[])state[2])[0] = readString(3145734);
            ((String[])state[2])[1] = readString(3342339);
            ((String[])state[2])[2] = readString(3538947);
            ((String[])state[2])[3] = readString(3801088);
            ((String[])state[2])[4] = readString(3997696);
            ((String[])state[2])[5] = readString(4194306);
            ((String[])state[2])[6] = readString(4390914);
            ((String[])state[2])[7] = readString(4587523);
            ((String[])state[2])[8] = readString(4784130);
            ((String[])state[2])[9] = readString(4980737);
            ((String[])state[2])[10] = readString(5177348);
            ((String[])state[2])[11] = readString(5439489);
            ((String[])state[2])[12] = readString(5636098);
            ((String[])state[2])[13] = readString(5832707);
            ((String[])state[2])[14] = readString(6029314);
            ((String[])state[2])[15] = readString(6225921);
        } else if (mode == 1) {
            // Every static per-entry array must hold at least 16 elements, or this loop throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < 16; ++i) {
                int avgTime = 0;
                int avgScore = 0;
                ((String[][])state[3])[0][i] = readString(6946821) + " " + counts[i];
                ((String[][])state[3])[1][i] = readString(6946822) + " " + (wins[i] + challengeWins[i]);
                ((String[][])state[3])[2][i] = readString(6946823) + " " + formatTime(totals[i], true);
                ((String[][])state[3])[3][i] = readString(6946824) + " " + scores[i];
                ((String[][])state[3])[4][i] = readString(6946825) + " " + categories[i];
                // Entries with a zero count keep both averages at 0, which also avoids division by
                // zero.
                if (counts[i] > 0) {
                    // Integer division truncates, so totals 100 over counts 3 gives 33.
                    avgTime = totals[i] / counts[i];
                    avgScore = scores[i] / counts[i];
                }
                ((String[][])state[3])[5][i] = readString(6946826) + " " + formatTime(avgTime, false);
                ((String[][])state[3])[6][i] = readString(6946827) + " " + avgScore;
            }
        } else if (mode == 17) {
            layoutStats(state);
        }
    }

    // Computes the text width, line height and vertical placement of the stats table.
    private static void layoutStats(Object[] state) {
        textWidth(((String[][])state[3])[0][0]);
        ((int[])state[1])[12] = rowHeight + 8;
        // The column width starts at rowHeight + 8 and only grows, ending as the widest of the 16
        // by 7 strings.
        for (int i = 0; i < 16; ++i) {
            for (int j = 0; j < 7; ++j) {
                final int width = textWidth(((String[][])state[3])[j][i]);
                if (width > ((int[])state[1])[12]) {
                    ((int[])state[1])[12] = width;
                }
            }
        }
        ((int[])state[1])[13] = lineHeight(1);
        ((int[])state[1])[14] = ((int[])state[1])[13];
        ((int[])state[1])[6] = ((int[])state[1])[14] * 8 + 16;
        // The footer height is subtracted so the table is never placed behind it.
        int available = screenHeight - footerHeight;
        // The table body is eight lines of height state[1][14] plus 16 pixels. One more line is
        // added before comparing with the available height.
        if (((int[])state[1])[6] + ((int[])state[1])[14] > available) {
            // Table does not fit: use the available height and enable scrolling
            ((int[])state[1])[5] = available / rowHeight - 1;
            ((int[])state[1])[5] *= rowHeight;
            ((int[])state[1])[4] = (available - (((int[])state[1])[5] + ((int[])state[1])[14])) / 2;
            ((int[])state[1])[7] = ((int[])state[1])[5] - 48 - ((int[])state[1])[14] - 8;
            ((int[])state[1])[7] /= ((int[])state[1])[14];
            ((int[])state[1])[7] *= ((int[])state[1])[14];
            ((int[])state[1])[8] = ((int[])state[1])[4] + ((int[])state[1])[13] + ((int[])state[1])[14] + 24;
        } else {
            // Round the table height up to whole cells and center it
            ((int[])state[1])[5] = ((int[])state[1])[6] / rowHeight;
            // The height is rounded up to whole cells and then given one extra cell. For example,
            // a height of 100 with rowHeight 16 gives 6, then 7 after the remainder of 4, then 8,
            // which is 128 pixels.
            if (((int[])state[1])[6] % rowHeight > 0) {
                ++((int[])state[1])[5];
            }
            ++((int[])state[1])[5];
            ((int[])state[1])[5] *= rowHeight;
            ((int[])state[1])[4] = (available - (((int[])state[1])[5] + ((int[])state[1])[14])) / 2;
            // If the top offset plus the table height still fits inside the rounded box, the spare
            // cell is removed and the top offset is recomputed.
            if (((int[])state[1])[4] + ((int[])state[1])[6] < ((int[])state[1])[5]) {
                ((int[])state[1])[5] -= rowHeight;
                ((int[])state[1])[4] = (available - (((int[])state[1])[5] + ((int[])state[1])[14])) / 2;
            }
            ((int[])state[1])[8] = -1;
        }
    }

    public static void setState(Object[] state) {
        // This replaces slot 4, which populateStats uses for a String, with an int array of 28
        // elements. It also replaces slots 1 to 3, so any stats layout stored there is discarded.
        state[4] = new int[28];
        state[24] = new byte[8];
        ((int[])state[4])[6] = -1;
        ((int[])state[4])[10] = 66666;
        state[1] = new int[4];
        state[2] = new int[4];
        state[3] = new int[4];
        ((int[])state[4])[27] = -1;
        ((byte[])state[24])[7] = 0;
        state[6] = new Menu();
        ((Menu)state[6]).init(1, 1, 0);
        ((Menu)state[6]).setLayout(2);
        ((Menu)state[6]).setSize(GameResources.instance.getWidth(), 50 * GameResources.instance.getHeight() / 100, false);
        cacheSoftKey(1001, 1507337, null, 0);
        try {
            // Only this call is guarded. Its exception is printed, and the last image is still
            // cached.
            cacheSoftKey(1002, -2, null, 0);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // This reuses the id just stored in element 10 rather than repeating the literal.
        cacheSoftKey(((int[])state[4])[10], -2, null, 0);
    }
    private static String titleText;

    private static String[] languageNames;
    private static Style menuStyle;
    private static Style overlayStyle;

    /**
     * Called once per frame with the elapsed time. It returns 1 for key code 9, 18 after all
     * entries finish, a nonzero Board step status when a round ends or status is not 3 or 4, 3 when
     * leaving from phase 6, and 0 otherwise.
     */
    public static final synchronized int updateState(Object[] state,
            int delta) {
        // Runs on every call, before the transition and the 16 ms throttle, so layers keep moving
        // even on calls that return early.
        updateLayers(delta);

        // Apply a pending state transition (state[4][7]).
        if (((int[]) state[4])[7] != -1) {
            // Each case sets up one phase once; the request is consumed after the switch, so the
            // setup never repeats on later ticks.
            switch (((int[]) state[4])[7]) {
                // Phase 1 needs only the blink frame reset.
                case 1:
                    setCardBack(currentIndex);
                    break;
                // Entering play: with the extra sprite, both styles are reset and the points in
                // state[2] are copied into state[1], and the text scroll restarts at 2048, which
                // is 8 << 8, at x 8 with no delay.
                case 2:
                    if (hasExtraSprite) {
                        ((Style) state[15]).setState(currentIndex, -1,
                                true);
                        ((Style) state[16]).setState(currentIndex, -1, true);
                        // The four-int buffer is made on first use and reused for later
                        // transitions and the phase 3 animation.
                        if (state[1] == null) {
                            state[1] = new int[4];
                        }
                        ((int[]) state[1])[0] = ((int[]) state[2])[0];
                        ((int[]) state[1])[1] = ((int[]) state[2])[1];
                        ((int[]) state[1])[2] = ((int[]) state[2])[2];
                        ((int[]) state[1])[3] = ((int[]) state[2])[3];
                        ((int[]) state[4])[20] = 2048;
                        ((int[]) state[4])[23] = 0;
                    }
                    setCardBack(currentIndex);
                    if (((byte[]) state[24])[0] > 0) {
                        initGame(state,
                                (Board) state[12], false);
                        ((byte[]) state[24])[0] = 0;
                    }
                    break;
                // Sets up the slide: the margin in slot 14 is 80, and the targets sit 80 pixels in
                // from each side at half height. With screenWidth 240 and both widths 40, x1 = 40
                // + 80 = 120 and x2 = 240 - 80 - 40 = 120.
                case 3:
                    if (hasExtraSprite) {
                        ((int[]) state[4])[12] = 0;
                        ((int[]) state[4])[13] = 0;
                        ((Style) state[15]).setState(currentIndex, 1,
                                true);
                        ((Style) state[16]).setState(currentIndex, 1, true);
                        ((int[]) state[4])[14] = Math.max(25, 80);
                        ((int[]) state[3])[0] = ((Style) state[15]).getWidth()
                                + ((int[]) state[4])[14]; // x1
                        ((int[]) state[3])[1] = screenHeight / 2; // y1
                        ((int[]) state[3])[2] = screenWidth - ((int[]) state[4])[14] - ((Style) state[16]).getWidth(); // x2
                        ((int[]) state[3])[3] = screenHeight / 2; // y2
                        ((int[]) state[4])[23] = 0;
                    }
                    break;
                // Option choice prefers option 0 when bit 1 is free and unlocked, then option 1
                // under the same test for bit 2; if neither holds, slot 11 keeps its old choice.
                case 4:
                	((int[]) state[4])[14] = Math.max(25, 80);

                    if ((usedOptions & 1) == 0 && (Board.availableMask & 1) != 0) {
                        ((int[]) state[4])[11] = 0;
                        ((int[]) state[4])[22] = Menu
                                .stringWidth(fonts[1],
                                        ((String[]) state[9])[1]);
                    } else if ((usedOptions & 2) == 0 && (Board.availableMask & 2) != 0) {
                        ((int[]) state[4])[11] = 1;
                        ((int[]) state[4])[22] = Menu
                                .stringWidth(fonts[1],
                                        ((String[]) state[10])[1]);
                    }
                    // Keeps slot 21 at 8 or more.
                    if (((int[]) state[4])[21] < 8) {
                        ((int[]) state[4])[21] = 8;
                    }
                    ((int[]) state[4])[20] = (8 << 8);
                    // The left frame follows the chosen option index in slot 11.
                    setHighlightFrame(((int[]) state[4])[11]);
                    ((Style) state[15]).setState(currentIndex, 1,
                            true);
                    ((Style) state[16]).setState(currentIndex, 1, true);
                    // Each style whose option is taken or still locked is put in mode 3.
                    if ((usedOptions & 1) != 0
                            || (Board.availableMask & 1) == 0) {
                        ((Style) state[15]).setFrame(3);
                    }
                    if ((usedOptions & 2) != 0
                            || (Board.availableMask & 2) == 0) {
                        ((Style) state[16]).setFrame(3);
                    }
                    break;
                // Sets up the result panel from the bonus and messages, and records the round in
                // the per-index statistics.
                case 5:
                    int lineH = lineHeight(1);
                    // The block height is lineH * 3 cut down to a multiple of rowHeight plus
                    // one more cell. With lineH 50 and rowHeight 16: 150 / 16 = 9, 9 * 16 + 16
                    // = 160; it is 0 when lineH * 3 is under one cell.
                    int tilesHeight = (lineH * 3 / rowHeight * rowHeight + (lineH * 3 / rowHeight > 0 ? rowHeight : 0));

                    // Centers the block of height lineH + tilesHeight and then moves it one
                    // screen down so it can scroll in. With screenHeight 320: (320 - 210) / 2 +
                    // 320 = 375. Slot 17 keeps the same y shifted left by 8 for smooth motion.
                    int startY = (screenHeight - (lineH + tilesHeight))
                            / 2 + screenHeight;
                    ((int[]) state[4])[18] = startY;
                    ((int[]) state[4])[17] = ((int[]) state[4])[18] << 8;
                    ((int[]) state[4])[19] = ((int[]) state[4])[18];
                    ((int[]) state[4])[16] = Board.getScore();
                    // The message depends on mode and, in mode 1, on the success flag.
                    if (mode == 1) {
                        if (((byte[]) state[24])[4] != 0) {
                            state[22] = readString(3145729);
                        } else {
                            state[22] = readString(3145730);
                        }
                    } else {
                        state[22] = readString(3145731);
                    }
                    // Slots 20 and 21 of state hold the two ready-built result lines.
                    state[20] = ((String[]) state[8])[1]
                            + ": " + ((int[]) state[4])[16];
                    state[21] = ((String[]) state[8])[2]
                            + " " + Board.getTimeText();
                    // Each statistic is accumulated at currentIndex, so every shown result counts
                    // once.
                    scores[currentIndex] += ((int[]) state[4])[16];
                    counts[currentIndex]++;
                    if (mode == 0) {
                        wins[currentIndex] += ((byte[]) state[24])[4] != 0 ? 1 : 0;
                    }
                    totals[currentIndex] += Board.elapsedTime;
                    // Example: usedOptions 2 adds 1, usedOptions 3 adds 2.
                    categories[currentIndex] += (usedOptions == 0) ? 0 : usedOptions < 3 ? 1 : 2;
                    if (usedOptions == 0 && mode == 0) {
                        if (Board.perfect) {
                            perfectFlags[currentIndex] = 1;
                        }
                    }
                    // Marks the result as recorded.
                    resultReady = true;
                    break;
            }
            ((byte[]) state[24])[5] = 1;
            // The requested phase becomes current and slot 7 goes back to -1, so the next call
            // skips the setup; the menu is then rebuilt.
            lastState = ((int[]) state[4])[7];
            ((int[]) state[4])[7] = -1;
            updateMenu(state);
        }

        // Rebuild the menu if requested.
        if (needsRedraw) {
            // A rebuild requested during the last tick happens here, before the throttle.
            updateMenu(state);
            needsRedraw = false;
        }

        // Accumulate time and only advance once at least 16 ms have passed.
        ((int[]) state[4])[8] += delta;
        // Returns until 16 ms have piled up, except in play with no dialog open, where every call
        // goes on.
        if (((int[]) state[4])[8] < 16
                && ((Menu) state[7] != null || lastState != 2)) {
            return 0;
        }
        // The tick is capped at 333 ms so a long pause cannot jump animations: 500 ms builds up to
        // a 333 ms step, and the rest is dropped when the counter is reset.
        int step = ((int[]) state[4])[8] > 333 ? 333
                : ((int[]) state[4])[8];
        ((int[]) state[4])[8] = 0;

        // Advance the current phase when no dialog is open.
        if ((Menu) state[7] == null) {

            // Runs the current phase only while no dialog is in state[7]; otherwise the else
            // branch handles dialog input.
            switch (lastState) {
                // Picks phase 1 when the bit for the game's level is clear in hintsSeenMask, else phase
                // 2. With level 3 and hintsSeenMask 0b0101, bit 3 is clear, so the result is 1.
                case 0: {
                    int nextPhase = 2;
                    // Enter state 1 while the level's bit in hintsSeenMask is clear
                    if ((hintsSeenMask & 1 << ((Board) state[12]).typeId) == 0) {
                        nextPhase = 1;
                    }
                    ((int[]) state[4])[7] = nextPhase;
                    break;
                }
                // Replays saved entries: slot 0 is the entry last shown, slot 1 the target, and
                // the game and menu advance by the clamped step.
                case 1: {
                	 ((Board) state[12]).step(step);
                     ((Menu) state[6]).update(step);

                    // Key code 9 resets input and returns 1 to the caller.
                    if (((int[]) state[4])[6] > 0
                            && ((int[]) state[4])[6] == 9) {
                        resetInput(state);
                        return 1;
                    }
                    // After the hold flag has been set for over 1500 ms, the target moves on by
                    // one entry and the timer and flag are cleared.
                    if (((int[]) state[4])[4] > 1500) {
                        ((byte[]) state[24])[1] = (byte) 0;
                        ((int[]) state[4])[4] = 0;
                        ((int[]) state[4])[1] += 1;
                    }
                    // Work runs only when the target differs from the shown entry; otherwise the
                    // hold flag is updated below.
                    if (((int[]) state[4])[1] != ((int[]) state[4])[0]) {
                        ((Board) state[12]).refresh();
                        // Moving past the last entry ends replay: the section starts, the index is
                        // marked done and 18 is returned.
                        if (((int[]) state[4])[1] >= ((SaveEntry[]) state[13]).length) {
                            // All entries done: start the section
                            int sec = savedGameType;
                            // Mode 1 uses savedChallenge as its section; mode 0 uses
                            // savedGameType.
                            if (mode == 1) {
                                sec = savedChallenge;
                            }

                            // In cheat mode, saved progress is loaded only when currentIndex (in
                            // mode 1 the challenge, selectedChallenge) equals the section, and the
                            // section starts normally if that fails; the || means loadGame is not
                            // called when the indices differ.
                            if (ShuffleScreen.cheatMode) {
                                if ((mode == 1 ? selectedChallenge : currentIndex) != sec || !loadGame(state, (Board) state[12])) {
                                    initGame(state,
                                            (Board) state[12], false);
                                }
                            } else {
                                initGame(state,
                                        (Board) state[12], false);
                            }
                            ((Board) state[12]).refresh();
                            // Clears the index just used, so it applies once.
                            if (ShuffleScreen.cheatMode) {
                                if (mode == 1) {
                                    savedChallenge = -1;
                                } else {
                                    savedGameType = -1;
                                }
                            }
                            ((int[]) state[4])[7] = 2;
                            // Sets this index's bit in hintsSeenMask.
                            hintsSeenMask |= 1 << currentIndex;

                            return 18;
                        }
                        // When moving backward, the target goes further back until it reaches
                        // index 0 or a hidden entry.
                        if (((int[]) state[4])[1] < ((int[]) state[4])[0]) {
                            while (((int[]) state[4])[1] > 0
                                    && !((SaveEntry[]) state[13])[((int[]) state[4])[1]].hidden) {
                                ((int[]) state[4])[1]--;
                            }
                        }
                        // If the target lies behind, the shown index is reset to -1 so the loop
                        // replays from entry 0. Example: from 5 back to 2, it refreshes and draws
                        // entries 0, 1 and 2.
                        if (((int[]) state[4])[1] != ((int[]) state[4])[0]) {
                            if (((int[]) state[4])[1] < ((int[]) state[4])[0]) {
                                ((int[]) state[4])[0] = -1;
                            }
                            // Replay entries up to the target one
                            do {
                            	((int[]) state[4])[0]++;
                                ((Board) state[12]).refresh();
                                // Each replayed entry is drawn in order, so the state after the
                                // loop matches replaying from the start.
                                showHintPage(state);
                            } while (((int[]) state[4])[1] != ((int[]) state[4])[0]);

                        }
                        // The menu is rebuilt on the next call after the entries change.
                        needsRedraw = true;
                        break;
                    }
                    // The hold flag is set in input mode 1 when the shown entry's code is -1 and
                    // nothing is queued, in mode 2 when nothing is queued, and never otherwise.
                    boolean hold = false;
                    switch (((int[]) state[4])[2]) {
                        case 1:
                            hold = (((SaveEntry[]) state[13])[((int[]) state[4])[0]].textId == -1 && !hasActors());
                            break;
                        case 2:
                            hold = !hasActors();
                            break;
                        default:
                            break;
                    }
                    ((byte[]) state[24])[1] = (byte) (hold ? 1 : 0);
                    // The hold timer grows only while the flag is set and restarts at 0 when it is
                    // cleared; it feeds the 1500 ms test above.
                    if (((byte[]) state[24])[1] == 0) {
                        ((int[]) state[4])[4] = 0;
                    } else {
                        ((int[]) state[4])[4] += step;
                    }
                    break;
                }
                // Main play; the game steps with the raw delta, not the clamped step used by the
                // other phases.
                case 2:
                    int status = ((Board) state[12]).step(delta);

                    // A pending result flag opens a dialog with slot 9 set to 1 and stops this
                    // tick.
                    if (((byte[]) state[24])[0] > 0) {
                        showDialog(
                                state,
                                -1,
                                2949121,
                                -1);
                        ((int[]) state[4])[9] = 1;
                        return 0;
                    } else if (((int[]) state[4])[6] > 0) {
                        // Key code 9 resets input and returns 1.
                        if  (((int[]) state[4])[6] == 9) {
                                resetInput(state);

                            return 1;
                        } else {
                            // Key code 11 sets the game animation to 0 before the other checks.
                            if  (((int[]) state[4])[6] == 11) {
                                ((Board) state[12]).exitOption(0);
                            }
                            // The key in slot 10 opens option choice, but only while usedOptions is
                            // below Board.availableMask; with the extra sprite it goes through the
                            // slide in phase 3, otherwise straight to phase 4.
                            if (((int[]) state[4])[6] == ((int[]) state[4])[10]
                                    && (lastState == 2 && usedOptions < Board.availableMask)) {
                                if (hasExtraSprite) {
                                    ((int[]) state[4])[7] = 3;
                                } else {
                                    ((int[]) state[4])[7] = 4;
                                }
                                resetInput(state);
                                needsRedraw = true;
                                // Pending view work is flushed under the current level name, then
                                // the selection and board are reset.
                                if (Board.hand.count > 0) {
                                    Board.hand.moveTo(Board.piles[Board.handSource],
                                            Board.hand.count);
                                    setSelected(0);
                                    ((Board) state[12]).refresh();
                                }

                                ((Board) state[12]).exitOption(0);
                                return 0;
                            } else {
                                resetInput(state);
                            }
                        }
                    }

                    // In mode 1 the text waits 2000 ms, then moves left by scaleTime(50, step) in
                    // values shifted left by 8, and wraps to the right edge once its right end
                    // leaves the screen.
                    if  (mode == 1) {
                        // Scroll the text left after a delay and wrap it when it leaves the screen.
                        if (((int[]) state[4])[23] < 2000) {
                            ((int[]) state[4])[23] += step;
                        } else {
                            ((int[]) state[4])[20]-= scaleTime(50, step);
                            if ((((int[]) state[4])[20] >> 8)
                                    + textWidth((String) state[23]) < 0) {
                                ((int[]) state[4])[20] = screenWidth
                                        << 8;
                            }
                        }

                        // A placement is checked only before success is flagged, when the game can
                        // place at selectedChallenge and no lines or queued work remain.
                        if (((byte[]) state[24])[4] == 0
                                && ((Board) state[12]).challengeMet(selectedChallenge)
                                && !isMessageActive()
                                && !hasActors()) {
                            // timeLimit -2 skips this block entirely.
                            if (timeLimit > -2) {
                                // When the limit is set and exceeded, a dialog opens instead of
                                // accepting the placement; index 16 also sets timeLimit to -1 so the
                                // limit test is skipped afterward.
                                if (timeLimit > -1 && Board.elapsedTime > timeLimit) {

                                    if (selectedChallenge == 16) {
                                        timeLimit = -1;
                                    }
                                    showDialog(state,
                                            3145730, ((int[]) state[4])[15],
                                            3145733);
                                    ((int[]) state[4])[9] = 1;
                                } else {
                                    // Records the placed index in challengesWon, flags success and
                                    // counts a bonus for currentIndex.
                                    challengesWon[selectedChallenge / 16] |= 1 << (selectedChallenge
                                            % 16);
                                    ((byte[]) state[24])[4] = 1;
                                    challengeWins[currentIndex]++;
                                    // A drop result other than 5 also opens a dialog with slot 9
                                    // set to 1.
                                    int result = ((Board) state[12]).checkEnd(false);
                                    resetInput(state);
                                    if (result != 5) {
                                        showDialog(
                                                state,
                                                3145729, ((int[]) state[4])[15],
                                                3145733);
                                        ((int[]) state[4])[9] = 1;
                                    }
                                }
                                // The tick ends after a placement attempt, so the status check
                                // waits for the next call.
                                return 0;
                            }
                        }
                    }
                    // A nonzero status from the game step ends or reports the round.
                    if (status != 0) {
                        if (status == 4 || status == 3) {
                            if (mode == 0) {
                                ((byte[]) state[24])[4] = (byte) (((Board) state[12])
                                        .checkEnd(false) == 5 ? 1 : 0);
                            } else {
                                if (((byte[]) state[24])[4] != 0) {
                                    showDialog(state,
                                            3145729,
                                            ((int[]) state[4])[15], -1);
                                    ((int[]) state[4])[9] = 0;
                                    return 0;
                                }
                            }
                            ((int[]) state[4])[7] = 5;
                            ((byte[]) state[24])[0] = 2;
                            // After asking for the result phase and setting the result flag to 2,
                            // the status is passed back.
                            return status;
                        } else {
                            // Any other nonzero status is returned without a phase change.
                            return status;
                        }

                    }
                    // The style modes are applied again each tick, since usedOptions or the unlock
                    // mask may change during play.
                    if (hasExtraSprite) {
                        if ((usedOptions & 1) != 0
                                || (Board.availableMask & 1) == 0) {
                            ((Style) state[15]).setFrame(3);
                        }
                        if ((usedOptions & 2) != 0
                                || (Board.availableMask & 2) == 0) {
                            ((Style) state[16]).setFrame(3);
                        }
                    }
                    break;
                // Slides over 700 ms: slot 13 is elapsed time and slot 12 = elapsed * screenWidth
                // / 700. At 350 ms with width 240 that is 120, and reaching 240 asks for phase 4.
                // The points in state[1] move from 0 toward the targets in x and down from
                // screenHeight in y; at 350 ms an x target of 120 gives 60.
                case 3:
                    if (hasExtraSprite) {
                        ((int[]) state[4])[13] += step;
                        ((int[]) state[4])[12] = ((int[]) state[4])[13]
                                * screenWidth / 700;
                        if (((int[]) state[4])[12] >= screenWidth) {
                            ((int[]) state[4])[7] = 4;
                            needsRedraw = true;

                        }
                        ((int[]) state[1])[0] = ((int[]) state[4])[13]
                                * ((int[]) state[3])[0] / 700;
                        ((int[]) state[1])[1] = screenHeight
                                - ((int[]) state[4])[13]
                                * ((int[]) state[3])[1]
                                / 700;
                        ((int[]) state[1])[2] = ((int[]) state[4])[13]
                                * ((int[]) state[3])[2] / 700;
                        ((int[]) state[1])[3] = screenHeight
                                - ((int[]) state[4])[13]
                                * ((int[]) state[3])[3]
                                / 700;
                        ((Style) state[15]).advance(step);
                        ((Style) state[16]).advance(step);
                        // When the left style's animation ends, both styles move on to their
                        // states 1 and 2.
                        if (((Style) state[15]).isDone()) {
                            ((Style) state[15]).setState(0, 1,
                                    true);
                            ((Style) state[16]).setState(0, 2, true);
                        }
                    }
                    break;
                // Option choice; the label scrolls like the mode 1 text, with slot 22 in place of
                // the text width in the wrap test.
                case 4:

                    if (((int[]) state[4])[23] < 2000) {
                        ((int[]) state[4])[23] += step;
                    } else {
                        ((int[]) state[4])[20]-= scaleTime(50, step);
                        if ((((int[]) state[4])[20] >> 8)
                                + ((int[]) state[4])[22] < 0) {
                            ((int[]) state[4])[20] = screenWidth
                                    << 8;
                        }
                    }
                    // Either bit 1 or bit 2 of slot 5 toggles the option, but only to one that is
                    // free and unlocked; the label, scroll position, delay and left frame are then
                    // reset.
                    if ((((int[]) state[4])[5] & 2) != 0 || (((int[]) state[4])[5] & 1) != 0) {
                        // Switch between the two selectable options
                        if (((int[]) state[4])[11] == 0
                                && (usedOptions & 2) == 0
                                && (Board.availableMask & 2) != 0) {
                            ((int[]) state[4])[11] = 1;
                            ((int[]) state[4])[22] = Menu
                                    .stringWidth(fonts[1],
                                            ((String[]) state[10])[1]);
                        } else if ((usedOptions & 1) == 0
                                && (Board.availableMask & 1) != 0) {
                            ((int[]) state[4])[11] = 0;
                            ((int[]) state[4])[22] = Menu
                                    .stringWidth(fonts[1],
                                            ((String[]) state[9])[1]);
                        }
                        ((int[]) state[4])[20] = (8 << 8);
                        ((int[]) state[4])[23] = 0;
                        setHighlightFrame(((int[]) state[4])[11]);
                        resetInput(state);
                    } else {
                        // With no confirm bit and a key present, key code 11 goes back to play
                        // without a choice; other keys do nothing.
                        if ((((int[]) state[4])[5] & 0x10) == 0 && ((int[]) state[4])[6] != 0) {
                            if  (((int[]) state[4])[6] == 11) {
                                resetInput(state);
                                ((int[]) state[4])[7] = 2;
                                return 0;
                            }
                        } else {

                            // This branch runs whenever bit 0x10 of slot 5 is set or slot 6 holds
                            // 0: the option in slot 11 is given to the game and play resumes.
                            optionActive = true;
                            ((Board) state[12])
                                    .enterOption(((int[]) state[4])[11]);
                            ((int[]) state[4])[7] = 2;
                            resetInput(state);
                        }

                    }
                    // The game screen style advances every tick in this phase, even after a
                    // choice.
                    highlightSprite.advance(step);

                    break;
                // The result panel scrolls up by scaleTime(200, step) in values shifted left by 8
                // until it reaches slot 18 minus screenHeight (375 - 320 = 55 in the earlier
                // example), then goes to phase 6; confirming while a result is flagged jumps
                // straight there.
                case 5:
                    if (((((int[]) state[4])[5] & 0x10) != 0 || ((int[]) state[4])[6] == 1)
                            && ((byte[]) state[24])[0] > 0) {
                        resetInput(state);
                        ((int[]) state[4])[7] = 6;
                        ((int[]) state[4])[19] = 
                            ((int[]) state[4])[18] - screenHeight;
                    }
                    if (((int[]) state[4])[19] > ((int[]) state[4])[18]
                            - screenHeight) {
                        ((int[]) state[4])[17] -= 
                            scaleTime(200,
                                    step);
                        ((int[]) state[4])[19] = ((int[]) state[4])[17] >> 8;
                    } else {
                        ((int[]) state[4])[19] = ((int[]) state[4])[18]
                                - screenHeight;
                        ((int[]) state[4])[7] = 6;
                    }
                    // Particles keep moving while the panel scrolls.
                    updateParticles(step);

                    break;
                // Waits for confirmation while a result is flagged, then checks achievements and
                // leaves the round.
                case 6:
                    if (((((int[]) state[4])[5] & 0x10) != 0 || ((int[]) state[4])[6] == 1)
                            && ((byte[]) state[24])[0] > 0) {
                        resetInput(state);
                        checkAchievements(state);
                        // Either achievement flag holds the exit so the caller can show it through
                        // slot 26.
                        boolean awarded = ((byte[]) state[24])[6] != 0
                                || ((byte[]) state[24])[7] != 0;
                        // Result flag 1 restarts the section and goes back to phase 0; with
                        // achievements it sets slot 26 to 2 and returns 0, and otherwise it falls
                        // through to the particle update.
                        if  (((byte[]) state[24])[0] == 1) {
                            dirty = false;
                            restartGame(state);
                            lastState = 0;
                            if (awarded) {
                                ((int[]) state[4])[26] = 2;
                                return 0;
                            }
                        } else {
                            // Any other flag goes back to phase 0 and returns 3, or sets slot 26
                            // to 1 and returns 0 when achievements are flagged.
                            dirty = false;
                            lastState = 0;
                            if (awarded) {
                                ((int[]) state[4])[26] = 1;
                                return 0;
                            }
                            return 3;
                        }
                    }
                    // Particles keep moving while waiting for confirmation.
                    updateParticles(step);
                    break;
            }
        } else {

            // A dialog opened with slot 9 at 0 closes on confirm or key code 1 and moves to the
            // result phase with result flag 2.
            if (((((int[]) state[4])[5] & 0x10) != 0 || ((int[]) state[4])[6] == 1) && ((int[]) state[4])[9] == 0) {

                closeDialog(state);
                needsRedraw = true;
                resetInput(state);
                ((byte[]) state[24])[0] = 2;
                ((int[]) state[4])[7] = 5;

                return 0;
            } else if (((int[]) state[4])[9] == 1) {
                // In mode 1 with no result flag, this dialog came from a placement check.
                if (mode == 1 && ((byte[]) state[24])[0] == 0) {
                    // Confirm or key code 2 closes it and resumes play; an exceeded limit sets
                    // timeLimit to -2 so it is not asked again.
                    if ((((int[]) state[4])[5] & 0x10) != 0 || ((int[]) state[4])[6] == 2) {

                        // The limit is tested again here, because this path can be reached after a
                        // placement as well as after a limit dialog.
                        if (timeLimit > -1 && Board.elapsedTime > timeLimit) {
                            timeLimit = -2;
                        }
                        closeDialog(state);
                        needsRedraw = true;
                        resetInput(state);
                        return 0;
                    } else if ( ((int[]) state[4])[6] == 7) {
                        ((int[]) state[4])[7] = 5;
                        ((byte[]) state[24])[0] = 2;
                        // Key code 7 ends the round: the result phase is asked for with flag 2.
                        closeDialog(state);
                        needsRedraw = true;
                        resetInput(state);

                        return 0;
                    }
                } else {
                    // Otherwise confirm or key code 2 goes to the result phase with the result
                    // flag unchanged.
                    if ((((int[]) state[4])[5] & 0x10) != 0 || ((int[]) state[4])[6] == 2) {
                        ((int[]) state[4])[7] = 5;

                        closeDialog(state);
                        needsRedraw = true;
                        resetInput(state);
                        return 0;
                    } else if ( ((int[]) state[4])[6] == 7) {

                        closeDialog(state);
                        needsRedraw = true;
                        resetInput(state);
                        ((byte[]) state[24])[0] = 0;

                        return 0;
                    }
                }
            }
            ((Menu) state[7]).update(step);

        }

        // Ticks that reach here without an earlier return report 0.
        return 0;
    }
    private static Image bufferImage;
    private static Image splashImage;
    private static boolean started;
    private static String loadingText;
    private static byte[] resourceData;

    /**
     * Layers are drawn bottom to top: the board, the HUD, the state-specific panel, then the
     * dialog.
     */
    public static final void paintScreen(Object[] state, Graphics graphics) {
        int boardMode;

        if (lastState == 0) {
            return;
        }

        if (lastState == 1) {
            // The mode passed to Board.paint: 16 or 17 in lastState 1 (17 when state[4][2] is
            // 3), 254 from lastState 3 up, otherwise 255.
            boardMode = 16;
            if (((int[]) state[4])[2] == 3) {
                boardMode = 17;
            }
        } else {
            boardMode = 255;
            if (lastState >= 3) {
                boardMode = 254;
            }
        }
        if (mode == 1 && lastState >= 5) {
            setCardBack(currentIndex);
        }

        ((Board) state[12]).paint(graphics, ((byte[]) state[24])[5] != 0, boardMode);
        ((byte[]) state[24])[5] = 1;

        if (mode == 1 && lastState == 2) {
            if (!Board.titleHidden) {
                String s = (String) state[23];
                // state[4][20] holds a position with 8 fraction bits; shifting by 8 gives whole
                // pixels.
                int x = ((int[]) state[4])[20] >> 8;

                drawText(graphics, s, x, 0, 0);
            }

            if (((byte[]) state[24])[4] == 0) {
                int moves = ((Board) state[12]).progress, elapsed = Board.elapsedTime;
                int width = goalSprite.getWidth();

                // The HUD row sits one text line above the bottom edge, and h is the line height
                // used to centre icons vertically within that row.
                int x, y = screenHeight - Menu.fontHeight(fonts[1]), h = lineHeight(1);

                if (timeLimit > -2) {
                    if (timeLimit > -1) {
                        // Time gauge: frame 0..7 by elapsed share of the limit
                        int pos = (elapsed << 3) / timeLimit;
                        if (pos > 7) {
                            pos = 7;
                        }
                        backgroundTiles.setFrame(pos);
                        int timeWidth = backgroundTiles.getWidth();
                        // Centres the icon, an 8 px gap and the timer text together: with
                        // screenWidth 176, an icon width of 16 and a text width of 40, x = (176 −
                        // 16 − 40 − 8) / 2 = 56.
                        x = (screenWidth - timeWidth - textWidth("00:00") - 8) / 2;

                        if (selectedChallenge == 5 || selectedChallenge == 14) {
                            backgroundTiles.draw(graphics, x + backgroundTiles.anchorX(), y + (h - backgroundTiles.getHeight()) / 2);
                        } else {
                            backgroundTiles.draw(graphics, x + backgroundTiles.anchorX(), y + (h - backgroundTiles.getHeight()) / 2);
                        }
                        x += timeWidth + 8;
                        if (selectedChallenge == 5 || selectedChallenge == 14) {
                            drawTime(graphics, fonts[1], elapsed, x, y - goalSprite.anchorY());
                        } else {
                            drawTime(graphics, fonts[1], elapsed, x, y - goalSprite.anchorY());
                        }
                        x += textWidth("00:00");
                    } else {
                        if (challengeGoal > -1) {
                            x = (screenWidth - width - textWidth("00/00") - 8) / 2;

                            if (selectedChallenge == 5 || selectedChallenge == 14) {
                                goalSprite.draw(graphics, x + goalSprite.anchorX(), y + (h - goalSprite.getHeight()) / 2);
                            } else {
                                goalSprite.draw(graphics, x + goalSprite.anchorX(), y + (h - goalSprite.getHeight()) / 2);
                            }
                            x += width + 8;

                            // A negative move count is shown as 0.
                            moves = (moves < 0) ? 0 : moves;
                            if (selectedChallenge == 5 || selectedChallenge == 14) {
                                drawDigits(graphics, fonts[1], moves, 2, x, y - goalSprite.anchorY(), true);

                                // Advances past the two digit cells drawn by drawDigits before
                                // placing the slash.
                                x += textWidth("0") << 1;
                                drawText(graphics, "/", x, y - goalSprite.anchorY(), 1);
                                x += textWidth("/");
                                drawDigits(graphics, fonts[1], challengeGoal, 2, x, y - goalSprite.anchorY(), true);
                            } else if (selectedChallenge == 7 || selectedChallenge == 23) {
                                drawDigits(graphics, fonts[1], moves, 2, x, y - goalSprite.anchorY(), true);

                                x += textWidth("0") << 1;
                                drawText(graphics, "/", x, y - goalSprite.anchorY(), 1);
                                x += textWidth("/");
                                drawDigits(graphics, fonts[1], challengeGoal, 2, x, y - goalSprite.anchorY(), true);
                            } else {
                                drawDigits(graphics, fonts[1], moves, 2, x, y - goalSprite.anchorY(), true);

                                x += textWidth("0") << 1;
                                drawText(graphics, "/", x, y - goalSprite.anchorY(), 1);
                                x += textWidth("/");
                                drawDigits(graphics, fonts[1], challengeGoal, 2, x, y - goalSprite.anchorY(), true);
                            }
                        }
                    }
                }
            }
        }

        // state[24][2] is set only by updateMenu when an action soft key is offered, so these
        // sprites appear only while that key is active.
        if (hasExtraSprite && lastState == 2 && ((byte[]) state[24])[2] != 0 && Board.availableMask > 0) {
            ((Style) state[14]).draw(graphics, 0, screenHeight);

            ((Style) state[15]).draw(graphics, ((int[]) state[1])[0], ((int[]) state[1])[1]);
            ((Style) state[16]).draw(graphics, ((int[]) state[1])[2], ((int[]) state[1])[3]);
        } else if (hasExtraSprite && lastState == 3) {
            int lineH = lineHeight(1);
            // The panel is three text lines plus 62 and 31 px of fixed space; it is centred
            // vertically in the area above the footer.
            int h = lineH * 3 + 62 + 31;
            int y = (screenHeight - h - footerHeight) / 2;
            int x = ((int[]) state[4])[12];
            // Rounds up: with lineH 20 and rowHeight 16, h is 153, so 133 / 16 gives 8 rows with a
            // remainder, making 9 rows.
            int rows = (h - lineH) / rowHeight;
            if ((h - lineH) % rowHeight > 0) {
                rows++;
            }
            int y2 = y + lineH;

            // Even rows start at x − screenWidth and odd rows at screenWidth − x, so as
            // state[4][12] changes, alternate stripes slide in from opposite sides.
            for (int i = 0; i < rows; i++, y2 += rowHeight) {
                if (i % 2 == 0) {
                    fillBar(graphics, x - screenWidth, y2, screenWidth);
                } else {
                    fillBar(graphics, screenWidth - x, y2, screenWidth);
                }
            }

            ((Style) state[15]).draw(graphics, ((int[]) state[1])[0], ((int[]) state[1])[1]);
            ((Style) state[16]).draw(graphics, ((int[]) state[1])[2], ((int[]) state[1])[3]);
        } else if (lastState == 4) {
            int lineH = lineHeight(1);
            int h = lineH * 3 + 62 + 31;
            int y = (screenHeight - h - footerHeight) / 2;
            int x;
            fillLine(graphics, y);

            // The title comes from slot 9 or slot 10, depending on which side state[4][11]
            // selects.
            x = ((int[]) state[4])[20] >> 8;

            if (((int[]) state[4])[11] == 0) {
                drawText(graphics, ((String[]) state[9])[1], x, y, 1);
            } else {
                drawText(graphics, ((String[]) state[10])[1], x, y, 1);
            }
            int rows = (h - lineH) / rowHeight;
            if ((h - lineH) % rowHeight > 0) {
                rows++;
            }
            drawBackgroundTiles(graphics, y + lineH, rowHeight * rows);
            // Both sprites are inset by state[4][14] from their screen edges, and the marker,
            // badge and labels below are placed relative to them.
            x = ((Style) state[15]).anchorX() + ((int[]) state[4])[14];
            int x0 = screenWidth - ((int[]) state[4])[14] - ((Style) state[16]).anchorX();
            int y0 = y + lineH + 62;

            ((Style) state[15]).draw(graphics, x, y0);
            ((Style) state[16]).draw(graphics, x0, y0);
            // Side 0 marks the left sprite and shows the state[18] badge only if bit 2 is
            // available and not yet in usedOptions; the other side uses bit 1 and state[17].
            if (((int[]) state[4])[11] == 0) {
                drawHighlight(graphics, ((int[]) state[4])[14] + ((Style) state[15]).anchorX(), y0);
                if ((usedOptions & 2) == 0 && (Board.availableMask & 2) != 0) {
                    ((Style) state[18]).draw(graphics, x + 8 + ((Style) state[18]).anchorX() + ((Style) state[15]).getWidth(), y0);
                }
            } else {
                drawHighlight(graphics, screenWidth - ((int[]) state[4])[14] - ((Style) state[16]).anchorX(), y0);
                if ((usedOptions & 1) == 0 && (Board.availableMask & 1) != 0) {
                    ((Style) state[17]).draw(graphics, x0 - ((Style) state[17]).anchorX() - ((Style) state[16]).getWidth(), y0);
                }
            }
            Object[] font = fonts[1];

            // Each label is centred in a 38 px column starting at its sprite's inset, and the
            // label rows start 31 px below the sprites.
            Menu.drawString(font, graphics, ((String[]) state[8])[3], ((int[]) state[4])[14] + (38 - Menu.stringWidth(font, ((String[]) state[8])[3])) / 2, y0 + 31, Graphics.LEFT | Graphics.TOP);
            Menu.drawString(font, graphics, ((String[]) state[8])[3], screenWidth - ((int[]) state[4])[14] - (((Style) state[16]).anchorX() << 1) + (38 - Menu.stringWidth(font, ((String[]) state[8])[3])) / 2, y0 + 31, Graphics.LEFT | Graphics.TOP);
            y0 += Menu.fontHeight(font);
            Menu.drawString(font, graphics, ((String[]) state[9])[0], ((int[]) state[4])[14] + (38 - Menu.stringWidth(font, ((String[]) state[9])[0])) / 2, y0 + 31, Graphics.LEFT | Graphics.TOP);
            Menu.drawString(font, graphics, ((String[]) state[10])[0], screenWidth - ((int[]) state[4])[14] - (((Style) state[16]).anchorX() << 1) + (38 - Menu.stringWidth(font, ((String[]) state[10])[0])) / 2, y0 + 31, Graphics.LEFT | Graphics.TOP);
        }

        if (lastState == 1 && ((Menu) state[6]) != null) {
            int x = 0, y2;
            int stripesHeight = 0;
            Menu mn = null;

            // The page menu's vertical position comes from Board.scrollY; the footer menu is drawn
            // only while that position is above the bottom edge.
            y2 = fixedToInt(Board.scrollY);
            if (y2 < screenHeight) {
                mn = ((Menu) state[5]);
            }
            // Integer percentage: a footer of 30 px gives a button area of 15 px.
            int buttonHeight = 50 * footerHeight / 100;

            int lineH = lineHeight(1);
            if (mn != null) {
                int w = mn.contentWidth;
                int menuHeight = mn.contentHeight;

                y2 -= lineH;

                // If the scrolled position would start above the screen, the menu is centred
                // horizontally and anchored just above the footer instead.
                if (y2 < 0) {
                    x = (screenWidth - w) / 2;
                    y2 = screenHeight - menuHeight - footerHeight;
                }

                // The striped area covers the menu, one line and the button area, rounded up to
                // whole rows so the stripes tile cleanly.
                int rows = (menuHeight + buttonHeight + lineH) / rowHeight;
                if ((menuHeight + buttonHeight + lineH) % rowHeight > 0) {
                    rows++;
                }
                stripesHeight = rows * rowHeight;
                int tilesHeight = stripesHeight + lineH + buttonHeight;
                drawBackgroundTiles(graphics, y2, tilesHeight);
                fillLine(graphics, y2);

                // Splits the rounding slack evenly above and below the menu content.
                int y3 = y2 + (tilesHeight - stripesHeight - lineH) / 2;

                if (mn != null) {
                    mn.paintAt(graphics, x + 36, y3 + lineH);
                }
            }

            // Draws the slot 19 string near the right edge and the slot 8 title centred, both on
            // the header line at y2.
            if (((String) state[19]) != null && mn != null) {
                int width = textWidth(((String) state[19]));
                x = screenWidth - width - 12 - 36 - 5;

                drawText(graphics, ((String) state[19]), x, y2, 1);

                width = textWidth(((String[]) state[8])[0]);
                x = (screenWidth - width) / 2;

                drawText(graphics, ((String[]) state[8])[0], x, y2, 1);

                // Paging arrows appear only when nothing is queued; bit 1 of state[4][3] shows the
                // left arrow and bit 2 the right arrow.
                if (!hasActors() && Board.pagingMode != 0) {
                    int y3 = y2 + (lineHeight(1) - 24) / 2;

                    if ((((int[]) state[4])[3] & 1) > 0) {
                        drawArrow(graphics, 8, y3 + stripesHeight / 2 - lineH / 2, (byte) 1);
                    }
                    if ((((int[]) state[4])[3] & 2) > 0) {
                        drawArrow(graphics, screenWidth - rightArrowSprite.getWidth() - 8, y3 + stripesHeight / 2 - lineH / 2, (byte) 0);
                    }
                }
            }
        } else {
            if (lastState == 5 || lastState == 6) {
                int lineH = lineHeight(1);
                // Three lines rounded up to whole rows: lineH 20 and rowHeight 16 give 60 / 16 ×
                // 16 = 48, plus 16 for the remainder, so 64.
                int tilesHeight = lineH * 3 / rowHeight * rowHeight;
                if (lineH * 3 % rowHeight > 0) {
                    tilesHeight += rowHeight;
                }
                fillLine(graphics, ((int[]) state[4])[19]);

                int y = ((int[]) state[4])[19] + lineH;
                lineHeight(1);

                drawBackgroundTiles(graphics, y, tilesHeight);

                y = ((int[]) state[4])[19];
                drawText(graphics, ((String) state[22]), centerX(((String) state[22])), y, 1);
                // Leaves one blank line between the first string and the two lines below it.
                y += lineH << 1;

                drawText(graphics, ((String) state[20]), centerX(((String) state[20])), y, 1);
                y += lineH;

                drawText(graphics, ((String) state[21]), centerX(((String) state[21])), y, 1);

                if (mode == 1 && ((byte[]) state[24])[4] != 0) {
                    // All 20 effect sprites are checked every frame; those still waiting on their
                    // delay are skipped.
                    for (int i = 0; i < 20; i++) {
                        if (particleDelay[i] <= 0) {
                            particleSprites[i].draw(graphics, particleX[i], particleY[i]);
                        }
                    }
                }
            }
        }

        // Painted after everything else so the dialog covers the other layers.
        if (((Menu) state[7]) != null) {
            int top = 0, h = 0;

            int dialogHeight = ((Menu) state[7]).contentHeight;
            // Round the dialog height up to whole stripe rows
            h = dialogHeight / rowHeight * rowHeight;

            if (dialogHeight % rowHeight > 0) {
                h += rowHeight;
            }

            // Centres the rounded stripe block on the dialog, so any extra height is split above
            // and below it.
            top = ((Menu) state[7]).top + (dialogHeight - h) / 2;
            drawBackgroundTiles(graphics, top, h);

            ((Menu) state[7]).paint(graphics);
        }
    }

    /**
     * Replaces any open dialog with a two-option menu whose texts come from readString; it also
     * plays a sound, locks input and clears held keys, so nothing stays pressed while the dialog
     * is up.
     */
    private static void showDialog(Object[] state, int titleId, int option1Id, int option2Id) {
        int h;

        closeDialog(state);

        state[7] = new Menu();

        ((Menu) state[7]).init(1, 2, 3);
        ((Menu) state[7]).setLayout(2);

        ((Menu) state[7]).setFonts(fonts[1], fonts[1], fonts[1]);

        ((Menu) state[7]).setTitle(readString(titleId), (Style) null, 1);

        ((Menu) state[7]).setEntry(0, 1, readString(option1Id), (Style) null, 0);
        ((Menu) state[7]).setEntry(1, 1, readString(option2Id), (Style) null, 0);
        // The target height is half of the screen height left after two footer heights, but at
        // least four lines; measure then gives the final height, which is centred
        // vertically.
        h = (instance.getHeight() - (footerHeight << 1)) / 2;
        h = Math.max(Menu.fontHeight(fonts[1]) << 2, h);
        h = ((Menu) state[7]).measure(screenWidth, h);

        ((Menu) state[7]).setBounds(0, (instance.getHeight() - h) / 2, screenWidth, h);

        needsRedraw = true;
        dialogOpen = true;
        ((byte[]) state[24])[5] = 1;

        inputLocked = true;
        resetInput(state);
    }

    /**
     * Does nothing when no dialog is open; otherwise it disposes the menu, unlocks input and
     * forces a redraw.
     */
    private static void closeDialog(Object[] state) {
        if (((Menu) state[7]) != null) {
            ((Menu) state[7]).dispose();
            state[7] = null;
            dialogOpen = false;

            ((byte[]) state[24])[5] = 1;

            inputLocked = false;
        }
    }

    /**
     * event 0 and 2 deliver a key, event 1 a release and event 3 a soft-key action; keyToDigit
     * maps keyCode to the values the switch below tests.
     */
    public static final void handleKey(Object[] state, int keyCode, int event) {
        boolean repeat = false;

        int digit = keyToDigit(keyCode);

        // The open dialog takes every key first; otherwise lastState 2 and page type 3 send keys
        // to the board, and lastState 1 pages through the state[13] entries.
        if (event == 0 || event == 2) {
            if (((Menu) state[7]) != null) {
                ((Menu) state[7]).keyPressed(keyCode, event);
            } else {
                if (lastState == 2) {
                    ((Board) state[12]).onKey(digit, keyCode);
                } else {
                    if (lastState == 1) {
                        if (((int[]) state[4])[2] == 3) {
                            ((Board) state[12]).onKey(digit, keyCode);
                        } else {
                            // True when page type 1 is showing its last entry.
                            boolean onLastEntry = ((int[]) state[4])[2] == 1 && ((int[]) state[4])[1] == ((SaveEntry[]) state[13]).length - 1;

                            // KEY_NUM5 moves forward on pages other than type 1, or on the last
                            // entry of a type-1 page; KEY_NUM6 moves forward within a type-1 page;
                            // KEY_NUM4 moves back within a type-1 page while the index is above 0.
                            if ((digit == KEY_NUM5 && (((int[]) state[4])[2] != 1 || onLastEntry)) || (digit == KEY_NUM6 && ((int[]) state[4])[2] == 1 && ((int[]) state[4])[1] < ((SaveEntry[]) state[13]).length - 1)) {
                                ((int[]) state[4])[1]++;
                            } else {
                                if (digit == KEY_NUM4 && ((int[]) state[4])[1] > 0 && ((int[]) state[4])[2] == 1) {
                                    ((int[]) state[4])[1]--;
                                } else {
                                    ((Menu) state[6]).keyPressed(keyCode, event);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Only keys 1001 and 14 advance a page, the soft-key ids updateMenu assigns in lastState
        // 1. The key code is saved in state[4][6] even while a dialog is open.
        if (event == 3) {
            if (((Menu) state[7]) == null) {
                if (lastState == 1) {
                    if (keyCode == 1001 || keyCode == 14) {
                        if (((SaveEntry[]) state[13])[((int[]) state[4])[0]].type == 3) {
                            repeat = true;
                        }
                        ((int[]) state[4])[1]++;
                        if (repeat) {
                            // Skip over following entries of the same kind
                            while (((int[]) state[4])[1] < ((SaveEntry[]) state[13]).length && ((SaveEntry[]) state[13])[((int[]) state[4])[1]].type == 3) {
                                ((int[]) state[4])[1]++;
                            }
                        }
                        ((byte[]) state[24])[1] = 0;
                    }
                } else {
                    if (keyCode == 1) {
                        ((Board) state[12]).finish();
                    }
                }
            }
            ((int[]) state[4])[6] = keyCode;
        } else {
            if (event == 1) {
                if (lastState == 1) {
                    ((Menu) state[6]).keyPressed(keyCode, event);
                }
            }
        }

        if (event == 0 || event == 1) {
            // Bit of the held-down direction/fire key
            int bit = 0;
            // KEY_NUM0 starts the continue sequence when allowed; KEY_NUM2, KEY_NUM4, KEY_NUM5,
            // KEY_NUM6 and KEY_NUM8 map to held-key bits 4, 1, 16, 2 and 8, and any other value
            // leaves bit 0 so the mask does not change.
            switch (digit) {
                case KEY_NUM0:
                    if (canContinue) {
                        ((int[]) state[4])[7] = 5;
                        Board.setDelay(300);

                        ((byte[]) state[24])[0] = 2;
                        ((byte[]) state[24])[4] = 1;

                        if (mode == 1) {
                            // For example, selectedChallenge 21 sets bit 5 of challengesWon[1].
                            challengesWon[selectedChallenge / 16] |= (1 << (selectedChallenge % 16));
                        }
                    }
                    break;
                case KEY_NUM2:
                    bit = 4;
                    break;
                case KEY_NUM4:
                    bit = 1;
                    break;
                case KEY_NUM5:
                    bit = 16;
                    break;
                case KEY_NUM6:
                    bit = 2;
                    break;
                case KEY_NUM8:
                    bit = 8;
                    break;
                default:
                    break;
            }

            // A press ORs the bit into the held mask in state[4][5]; a release clears it.
            if (event == 0) {
                ((int[]) state[4])[5] |= bit;
            } else {
                ((int[]) state[4])[5] &= ~bit;
            }
        }
    }

    /**
     * Sprite frame 3 is shown for a side whose usedOptions bit is already set or whose bit is missing
     * from Board.availableMask; otherwise frame 0. Bit 1 belongs to sprite 15 and bit 2 to sprite
     * 16.
     */
    public static final void resetFocus(Object[] state) {
        resetInput(state);

        needsRedraw = true;
        ((byte[]) state[24])[5] = 1;
        if (hasExtraSprite) {
            ((Style) state[15]).setFrame(0);
            ((Style) state[16]).setFrame(0);

            if ((usedOptions & 1) != 0 || (Board.availableMask & 1) == 0) {
                ((Style) state[15]).setFrame(3);
            }
            if ((usedOptions & 2) != 0 || (Board.availableMask & 2) == 0) {
                ((Style) state[16]).setFrame(3);
            }
        }
    }

    /**
     * Marks currentIndex as done and finishes the board before showing the result.
     */
    public static final void onSelect(Object[] state) {
        ((int[]) state[4])[7] = 2;
        hintsSeenMask |= (1 << currentIndex);

        ((Board) state[12]).finish();

        // In cheat mode a record screen is tried first, and the result screen is shown only if
        // that returns false; the mode's pending index is then set to -1.
        if (ShuffleScreen.cheatMode) {
            if (!loadGame(state, (Board) state[12])) {
                initGame(state, (Board) state[12], false);
            }
            if (mode == 1) {
                savedChallenge = -1;
            } else {
                savedGameType = -1;
            }
        } else {
            initGame(state, (Board) state[12], false);
        }
        ((Board) state[12]).refresh();
        ((byte[]) state[24])[5] = 1;
    }

    public static final void onCancel(Object[] state) {
        ((int[]) state[4])[7] = 4;
    }

    /**
     * -1 means no last key, and 0 means no held keys.
     */
    private static void resetInput(Object[] state) {
        ((int[]) state[4])[6] = -1;
        ((int[]) state[4])[5] = 0;
    }

    /**
     * state[24][2] is cleared first and set again only where an action key is offered, which
     * controls the extra sprites in paintScreen.
     */
    private static void updateMenu(Object[] state) {
        clearSoftKeys();

        ((byte[]) state[24])[2] = 0;

        if (((Menu) state[7]) != null) {
            // state[4][9] equal to 1 gives the dialog two soft keys; otherwise it gets one.
            if (((int[]) state[4])[9] == 1) {
                setSoftKey(2, 1);

                setSoftKey(7, 3);
            } else {
                setSoftKey(1, 1);
            }

            return;
        }

        switch (lastState) {
            case 1:
                // Type-1 entries get 1001 on the last entry and 1002 otherwise; all other entries
                // get 14, which handleKey treats like 1001.
                if (((SaveEntry[]) state[13])[((int[]) state[4])[1]].type == 1) {
                    if (((int[]) state[4])[1] == ((SaveEntry[]) state[13]).length - 1) {
                        ((Menu) state[6]).softKeys[0] = 1001;
                    } else {
                        ((Menu) state[6]).softKeys[0] = 1002;
                    }
                } else {
                    ((Menu) state[6]).softKeys[0] = 14;
                }
                ((Menu) state[6]).softKeys[1] = 9;
                ((Menu) state[6]).updateSoftKeys();
                break;

            case 2:
                setSoftKey(9, 0);
                // The action key appears only when state[24][3] is set and the board is in phase
                // 2; with optionActive it is key 11 and state[24][2] stays cleared.
                if (((byte[]) state[24])[3] != 0 && Board.phase == 2) {
                    if (optionActive) {
                        setSoftKey(11, 1);
                        break;
                    }
                    // The key from state[4][10] is offered only while usedOptions is below
                    // availableMask, that is, while some available bit has not yet been used.
                    if (usedOptions < Board.availableMask) {
                        setSoftKey(((int[]) state[4])[10], 1);
                    }
                    ((byte[]) state[24])[2] = 1;
                }
                break;
            case 4:
                setSoftKey(0, 0);
                setSoftKey(11, 0);
                break;
            case 6:
                setSoftKey(1, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the screen in slot 11 of the shared state.
     */
    public static final void setListener(Object[] state, GameScreen gs) {
        state[11] = gs;
    }

    public static boolean saveDisabled;
    public static boolean gameFinished;
    /**
     * When true, step 3 of loadResources reads the play-area rectangle from a layout sprite into
     * state[1] and state[2].
     */
    public static boolean hasLayoutSprite = true;
    /**
     * While true, the card screen's loading steps leave the resources as they are.
     */
    public static boolean resetPending;

    // Runs one step of the start-up loading sequence.
    public static final void loadResources(Object[] state, int step) {
        // The switch loads the sprite styles for a step. The if-chain below then does that step's
        // other work, so step 1 both loads cardBackSprite and calls resetInput.
        switch (step) {
            case 1:
                cardBackSprite = new Style(Style.load(cardBackIds, false), false);
                break;
            case 5:
                placeholderSprite = new Style(Style.load(2424832, false), false);
                cursorSprite = new Style(Style.load(new int[]{2424835, 2424840, 2424839}, false), false);
                optionCursorSprite = new Style(Style.load(new int[]{3080192, 3604480, 3932160}, false), true);
                break;
            case 6:
                leftArrowSprite = new Style(Style.load(2490374, false), true);
                rightArrowSprite = new Style(Style.load(2490376, false), true);
                upArrowSprite = new Style(Style.load(2490371, false), true);
                downArrowSprite = new Style(Style.load(2555904, false), true);
                break;
            case 7:
                turningBackSprite = new Style(Style.load(turningBackIds, false), false);
                shadowSprite = new Style(Style.load(2359313, false), false);
                lockedShadowSprite = new Style(Style.load(2359315, false), false);
                break;
            case 9:
                dimmedPlaceholderSprite = new Style(Style.load(2424834, false), false);
                cancelSprite = new Style(Style.load(2424833, false), false);
                break;
            case 10:
                highlightSprite = new Style(Style.load(new int[]{2490375, 2490373}, false), true);
                break;
            case 11:
                digitSprite = new Style(Style.load(4390912, false), false);
                overlaySprite = new Style(Style.load(2883584, false), false);
                goalSprite = new Style(Style.load(3473410, false), false);
                break;
            case 13:
                for (int i = 0; i < 20; i++) {
                    particleX[i] = -1;
                    particleY[i] = -1;
                    particleDelay[i] = -1;
                    particleAnim[i] = -1;
                    // Each of the 20 particles gets its own Style instance rather than sharing one,
                    // so each can hold its own state.
                    particleSprites[i] = new Style(Style.load(new int[]{3997698, 4325377, 2818050}, true), false);
                }
                // Runs only after all 20 slots have been reset and given a style.
                spawnParticles();
                break;
            case 16:
                // The stripe rows and banner bars are as tall as this style.
                rowHeight = (backgroundTiles = new Style(Style.load(new int[]{2490369, 2424836, 2424837}, false), false)).getHeight();
                break;
            case 17:
                cardSprite = new Style(Style.load(cardIds, false), false);
                break;
            case 18:
                dimmedCardSprite = new Style(Style.load(dimmedCardIds, false), false);
                break;
            case 19:
                dimmedBackSprite = new Style(Style.load(dimmedBackIds, false), false);
                break;
            default:
                break;
        }
        // Step 0 only runs Board.initShared; none of the switch cases above matches 0.
        if (step == 0) {
            Board.initShared();
            return;
        }
        if (step == 1) {
            resetInput(state);
            return;
        }
        if (step == 2) {
            ((byte[]) state[24])[3] = 1;
            return;
        }
        // Steps 3 to 6 map to index 0 to 3. Each step fills one menu text, and step 3 also
        // allocates the text arrays.
        if (step > 2) {
            int index = step - 3;
            // Only slot 0 of the left and right label arrays is filled here. initGame fills slot 1
            // for each game type.
            if (index == 0) {
                state[8] = new String[4];
                state[10] = new String[2];
                state[9] = new String[2];
                ((String[]) state[10])[index] = readString(rightLabelIds[index]);
                ((String[]) state[9])[index] = readString(leftLabelIds[index]);
            }
            if (index < 4) {
                ((String[]) state[8])[index] = readString(menuTextIds[index]);
            }
            // Step 3 relies on currentIndex being set already, because the deck and table styles
            // are switched to that type's frame below.
            if (step == 3) {
                state[15] = new Style(Style.load(leftStyleIds, true), false);
                state[16] = new Style(Style.load(rightStyleIds, true), false);
                if (hasLayoutSprite) {
                    state[14] = new Style(Style.load(2424838, true), false);
                    short[] rects = ((Style) state[14]).getRects();
                    int offset = ((Style) state[14]).getRectOffset();
                    // The offset starts at o, and the reads take rects[o+2], rects[o+3],
                    // rects[o+7] and rects[o+8]. The two y values are shifted down by
                    // screenHeight. state[1] and state[2] receive the same four values.
                    offset += 2;
                    // Play area taken from the layout sprite's rectangle data
                    ((int[]) state[1])[0] = ((int[]) state[2])[0] = rects[offset++];
                    ((int[]) state[1])[1] = ((int[]) state[2])[1] = rects[offset++] + screenHeight;
                    offset += 3;
                    ((int[]) state[1])[2] = ((int[]) state[2])[2] = rects[offset++];
                    ((int[]) state[1])[3] = ((int[]) state[2])[3] = rects[offset] + screenHeight;
                }
                int type = currentIndex;
                ((Style) state[15]).setState(type, -1, true);
                ((Style) state[16]).setState(type, -1, true);
                return;
            }
            // Step 4 loads two extra styles into state[17] and state[18]. Steps from 7 upward do
            // nothing beyond their switch case.
            if (step == 4) {
                state[17] = new Style(Style.load(2490370, true), true);
                state[18] = new Style(Style.load(2490372, true), true);
            }
        }
    }

    public static final void startGame(Object[] state) {
        ((byte[]) state[24])[3] = 1;
        gameFinished = false;
        usedOptions = 0;
        // In free play, currentIndex selects the matching variant. A variant with no class leaves
        // state[12] null.
        if (mode == 0) {
            Board game;
            switch (currentIndex) {
                case 0:
                    game = new SevenPileGame();
                    break;
                case 3:
                    game = new PokerGame();
                    break;
                case 11:
                    game = new FourPileGame();
                    break;
                case 14:
                    game = new SolitaireGame();
                    break;
                case 15:
                    game = new FreeCellGame();
                    break;
                // The other eleven variants have no class.
                default:
                    game = null;
                    break;
            }
            state[12] = game;
        } else {
            // Stores the challenge title id in state[4][15] and clears byte flag 4.
            int titleId = challengeTitleIds[selectedChallenge];
            ((int[]) state[4])[15] = titleId;
            ((byte[]) state[24])[4] = 0;
            // The heading takes the form "Title - text" and is kept in state[23].
            String prefix = new StringBuffer().append(readString(challengeTitleIds[selectedChallenge])).append(" - ").toString();
            // Challenges that share this text id get a value filled in that agrees with
            // setupChallenge. For example, challenge 6 gets "1:30", matching timeLimit 90000 ms,
            // and challenge 14 gets "10", matching 600000 ms. Any other challenge with this id
            // leaves state[23] unchanged.
            if (challengeTextIds[selectedChallenge] == 6684679) {
                String text = readString(challengeTextIds[selectedChallenge]);
                if (selectedChallenge == 2) {
                    state[23] = new StringBuffer().append(prefix).append(fillPlaceholders(text, new String[]{"2"})).toString();
                } else if (selectedChallenge == 6) {
                    state[23] = new StringBuffer().append(prefix).append(fillPlaceholders(text, new String[]{"1:30"})).toString();
                } else if (selectedChallenge == 11) {
                    state[23] = new StringBuffer().append(prefix).append(fillPlaceholders(text, new String[]{"3"})).toString();
                } else if (selectedChallenge == 14) {
                    state[23] = new StringBuffer().append(prefix).append(fillPlaceholders(text, new String[]{"10"})).toString();
                }
            } else {
                state[23] = new StringBuffer().append(prefix).append(readString(challengeTextIds[selectedChallenge])).toString();
            }
            // Sets timeLimit, challengeGoal and the byte flags before the variant is built.
            setupChallenge(state);
            Board game;
            // Each challenge is played on one variant, and several challenges share one variant.
            switch (selectedChallenge) {
                case 0:
                case 8:
                    game = new SevenPileGame();
                    break;
                case 9:
                case 25:
                    game = new PokerGame();
                    break;
                case 21:
                case 28:
                    game = new FourPileGame();
                    break;
                case 6:
                case 31:
                    game = new SolitaireGame();
                    break;
                case 7:
                case 23:
                    game = new FreeCellGame();
                    break;
                // The other challenges belong to variants that have no class.
                default:
                    game = null;
                    break;
            }
            state[12] = game;
            if (game == null) {
                return;
            }
            // Overwrites currentIndex from the variant, so the label, frame and save-slot checks
            // that follow use the variant's type and not the old free-play choice.
            currentIndex = ((Board) state[12]).typeId;
            // For challenges 10, 12 and 15, the variant is played with undo turned off.
            if (selectedChallenge == 10 || selectedChallenge == 12 || selectedChallenge == 15) {
                ((Board) state[12]).undoAllowed = false;
            }
        }
        // Tests the variant's bit in hintsSeenMask. For example, typeId 3 tests 1 << 3, which is
        // 8.
        boolean firstTime = (hintsSeenMask & 1 << ((Board) state[12]).typeId) == 0;
        // The autosave is restored only when it belongs to the game or challenge being started.
        // Otherwise a fresh deal is made.
        if (ShuffleScreen.cheatMode && (mode == 0 && savedGameType == currentIndex || mode == 1 && savedChallenge == selectedChallenge)) {
            // If loading fails, the game is dealt fresh. After a successful load on a first play,
            // the hint pages are still loaded, because loadGame calls initGame without reloading
            // them.
            if (!loadGame(state, (Board) state[12])) {
                initGame(state, (Board) state[12], firstTime);
            } else if (firstTime) {
                loadHintPages(state);
            }
            ((Board) state[12]).refresh();
        } else {
            initGame(state, (Board) state[12], firstTime);
        }
        ((byte[]) state[24])[0] = 0;
        // Marks the autosave as used, so it is not restored again until newDeal writes a new one.
        if (ShuffleScreen.cheatMode) {
            if (mode == 1) {
                savedChallenge = -1;
            } else {
                savedGameType = -1;
            }
        }
        ((int[]) state[4])[7] = 2;
        if (firstTime) {
            ((int[]) state[4])[7] = 1;
        }
        needsRedraw = true;
    }

    // Sets the goal and time limit (in milliseconds) of the current challenge.
    private static void setupChallenge(Object[] state) {
        // Both values are reset first, so challenges with no case here (9, 12, 22 and 25) end up
        // with no goal and no limit.
        timeLimit = -1;
        challengeGoal = -1;
        switch (selectedChallenge) {
            case 0:
                challengeGoal = 6;
                return;
            case 1:
                challengeGoal = 5;
                return;
            case 2:
                challengeGoal = 52;
                timeLimit = 120000;
                return;
            case 3:
                challengeGoal = 5;
                return;
            case 4:
                challengeGoal = 6;
                return;
            case 5:
                challengeGoal = 9;
                return;
            case 6:
                challengeGoal = 28;
                timeLimit = 90000;
                return;
            case 7:
                challengeGoal = 4;
                return;
            case 8:
                challengeGoal = 4;
                return;
            case 10:
                challengeGoal = 52;
                return;
            case 11:
                // Challenge 11 has a three-minute time limit and no count goal.
                timeLimit = 180000;
                return;
            case 13:
                challengeGoal = 4;
                return;
            case 14:
                challengeGoal = 52;
                timeLimit = 600000;
                return;
            case 15:
                ((byte[]) state[24])[3] = 0;
                return;
            case 16:
                challengeGoal = 28;
                return;
            case 17:
                ((byte[]) state[24])[3] = 0;
                return;
            case 18:
                challengeGoal = 4;
                return;
            case 19:
                ((byte[]) state[24])[3] = 0;
                return;
            case 20:
                challengeGoal = 52;
                ((byte[]) state[24])[3] = 0;
                return;
            case 21:
                challengeGoal = 52;
                return;
            case 23:
                challengeGoal = 5;
                return;
            case 24:
                challengeGoal = 52;
                return;
            case 26:
                challengeGoal = 10;
                return;
            case 27:
                challengeGoal = 52;
                ((byte[]) state[24])[3] = 0;
                return;
            case 28:
                challengeGoal = 52;
                ((byte[]) state[24])[3] = 0;
                return;
            case 29:
                challengeGoal = 52;
                return;
            case 30:
                challengeGoal = 3;
                return;
            case 31:
                challengeGoal = 15;
                break;
            default:
                break;
        }
    }

    public static final void restartGame(Object[] state) {
        Board.phase = 0;
        ((Board) state[12]).refresh();
        resetInput(state);
        initGame(state, (Board) state[12], false);
        needsRedraw = true;
        usedOptions = 0;
        gameFinished = false;
        ((byte[]) state[24])[4] = 0;
        ((int[]) state[4])[7] = 0;
    }

    public static final void newDeal(Object[] state) {
        // Cards still held in the hand go back to Board.piles[Board.handSource] first, so the save
        // and the new deal see every card in a pile.
        if (Board.hand.count > 0) {
            Board.hand.moveTo(Board.piles[Board.handSource], Board.hand.count);
        }
        resetInput(state);
        // Saves the current deal and marks it as belonging to this game or challenge, so the next
        // startGame can restore it.
        if (ShuffleScreen.cheatMode) {
            saveGame(state);
            if (mode == 1) {
                savedChallenge = selectedChallenge;
            } else {
                savedGameType = currentIndex;
            }
        }
        // Deals with hint reloading on and sets state[4][7] to 1, as a first play does in
        // startGame.
        initGame(state, (Board) state[12], true);
        needsRedraw = true;
        usedOptions = 0;
        gameFinished = false;
        ((byte[]) state[24])[4] = 0;
        ((int[]) state[4])[7] = 1;
    }

    private static boolean initGame(Object[] state, Board game, boolean reloadHints) {
        // Re-applies the challenge goal and time limit on every deal, because a running challenge
        // may have changed them.
        if (mode == 1) {
            setupChallenge(state);
        }
        ((byte[]) state[24])[4] = 0;
        // For example, if leftLabelIndexes[currentIndex] is 2, slot 1 gets the text for leftLabelIds[3].
        if (leftLabelIndexes[currentIndex] > -1) {
            ((String[]) state[9])[1] = readString(leftLabelIds[leftLabelIndexes[currentIndex] + 1]);
        }
        // Game type 2 always uses one fixed right-label text, whatever rightLabelIndexes holds.
        if (currentIndex == 2) {
            ((String[]) state[10])[1] = readString(6619137);
        } else if (rightLabelIndexes[currentIndex] > -1) {
            ((String[]) state[10])[1] = readString(rightLabelIds[rightLabelIndexes[currentIndex] + 1]);
        }
        // An exception from loading hints or from game.init gives false, and so does a null game.
        // The callers in this class ignore the result.
        try {
            usedOptions = 0;
            if (reloadHints) {
                loadHintPages(state);
            }
            if (game == null) {
                return false;
            }
            game.init();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void showHintPage(Object[] state) {
        // Needs state[4][0] to be a valid page index. loadHintPages leaves it at -1, so it must be
        // moved into range before this runs.
        SaveEntry page = ((SaveEntry[]) state[13])[((int[]) state[4])[0]];
        int hintMode = 2;
        // The first page turns hint mode off and clears earlier hints, which gives later pages a
        // clean start.
        if (((int[]) state[4])[0] == 0) {
            Board.setHintMode(false);
            Board.clearHints();
        }
        if (page.piles != null) {
            ((Board) state[12]).restorePiles(page.slotIds, page.piles);
        }
        ((int[]) state[4])[2] = page.type;
        ((byte[]) state[24])[1] = 0;
        // Kind 2 marks the page's own cards, kind 3 shows all hints, and any other kind shows
        // none. These set the hint mode to 1, 0 and 2 respectively.
        switch (((int[]) state[4])[2]) {
            case 2:
                {
                    Board.beginHint(300, 0);
                    int[] cards = ((SaveEntry[]) state[13])[((int[]) state[4])[0]].values;
                    for (int i = 0; i < cards.length; i++) {
                        Board.addHint(cards[i]);
                    }
                    Board.endHint();
                    hintMode = 1;
                    break;
                }
            case 3:
                Board.setHintMode(false);
                hintMode = 0;
                break;
            default:
                break;
        }
        Menu view = null;
        // A code of -1 means the page has no text. The view then stays null and is passed as
        // null to setHintView.
        if (page.textId != -1) {
            (view = (Menu) state[6]).setEntry(0, 1, page.label, (Image[]) null, 0);
            view.setLayout(2);
            view.setFonts(fonts[1], fonts[1], fonts[1]);
            // The text box is the screen width less 72 pixels. Its first setSize uses screenHeight
            // as the height.
            int width = instance.getWidth() - 72;
            view.setSize(width, screenHeight, false);
            // The box may take up at most half of the screen height above the footer.
            int maxHeight = 50 * (instance.getHeight() - footerHeight) / 100;
            int line;
            // Line heights of 19 and 17 are padded to 21 and 22. For example, with a screen height
            // of 320 and a footer of 40, maxHeight is 140. With a line height of 19, the box gets
            // 140 / 21 * 21, which is 126 pixels, or six lines.
            if ((line = lineHeight(1)) == 19) {
                line += 2;
            } else if (line == 17) {
                line += 5;
            }
            // Round the height down to whole lines
            int height = maxHeight / line * line;
            view.setSize(width, height, false);
            view.relayout();
            int current = 0;
            int total = 0;
            // Only pages flagged as counted add to the "current/total" text. For example, if pages
            // 0, 2 and 3 are counted and the current page is 2, the text reads "2/3".
            for (int i = 0; i < ((SaveEntry[]) state[13]).length; i++) {
                if (((SaveEntry[]) state[13])[i].hidden) {
                    total++;
                    if (i <= ((int[]) state[4])[0]) {
                        current++;
                    }
                }
            }
            state[19] = new StringBuffer().append(current).append("/").append(total).toString();
            // state[4][3] works as a bit mask: 1 means a previous page exists and 2 means a next
            // page exists, so 3 means both.
            int previous = ((int[]) state[4])[0] > 0 ? 1 : 0;
            int next = ((int[]) state[4])[0] < ((SaveEntry[]) state[13]).length - 1 ? 2 : 0;
            ((int[]) state[4])[3] = previous + next;
            state[5] = view;
        }
        ((Board) state[12]).setHintView(view, hintMode);
    }

    private static void checkAchievements(Object[] state) {
        // A positive value in state[4][16] is copied to state[4][25] and raises byte flag 6.
        if (((int[]) state[4])[16] > 0) {
            ((byte[]) state[24])[6] = 1;
            ((int[]) state[4])[25] = ((int[]) state[4])[16];
        }
        boolean allPlayed = true;
        boolean allWon = true;
        int bonus = 0;
        // Goes over all 16 game types. Bonus counts are added only for types that have been won at
        // least once.
        for (int i = 0; i < 16; i++) {
            if (counts[i] == 0) {
                allPlayed = false;
            }
            if (wins[i] == 0) {
                allWon = false;
            } else {
                bonus += perfectFlags[i];
            }
        }
        if (allPlayed) {
            unlockAchievement(state, 0);
        }
        if (allWon) {
            unlockAchievement(state, 1);
        }
        if (bonus >= 3) {
            unlockAchievement(state, 2);
        }
        int total = 0;
        for (int i = 0; i < 16; i++) {
            total += scores[i];
        }
        // The summed scores must be strictly greater than 10000. A total of exactly 10000 does not
        // count.
        if (total > 10000) {
            unlockAchievement(state, 3);
        }
        if (challengesWon[0] == 65535 && challengesWon[1] == 65535) {
            unlockAchievement(state, 4);
        }
    }

    /**
     * An unknown id falls back to index 0, so the lookups below return the first achievement's
     * entries rather than failing.
     */
    private static int achievementIndex(int achievementId) {
        for (int i = 0; i < achievementIds.length; i++) {
            if (achievementId == achievementIds[i]) {
                return i;
            }
        }
        return 0;
    }

    public static final String achievementTitle(int achievementId) {
        // The title, description and icon tables are parallel arrays of five, indexed through
        // achievementIndex.
        return readString((new int[]{6881291, 6881293, 6881295, 6946817, 6946819})[achievementIndex(achievementId)]);
    }

    public static final String achievementDescription(int achievementId) {
        return readString((new int[]{6881292, 6881294, 6946816, 6946818, 6946820})[achievementIndex(achievementId)]);
    }

    public static final int achievementIconIndex(int achievementId) {
        return (new int[]{12, 19, 15, 10, 16})[achievementIndex(achievementId)];
    }

    private static void unlockAchievement(Object[] state, int index) {
        // Reloads the flags from the store on every call. A missing store gives five zero bytes,
        // so every achievement starts as locked.
        state[0] = loadRecordStore("sParty");
        if (state[0] == null) {
            state[0] = new byte[5];
        }
        // Only the first unlock shows the popup and awards the points. Later calls for the same
        // index do nothing.
        if (((byte[]) state[0])[index] == 0) {
            ((GameScreen) state[11]).addAchievement(achievementIds[index]);
            ((GameScreen) state[11]).saveFramework();
            ((byte[]) state[0])[index] = 1;
            if (!saveDisabled) {
                saveRecord("sParty", (byte[]) state[0], 0);
            }
            ((int[]) state[4])[27] = index;
            ((int[]) state[4])[24] += 100;
            ((byte[]) state[24])[7] = 1;
        }
    }

    // Writes the non-empty piles and the game state to the quick or challenge save.
    public static final void saveGame(Object[] state) {
        // Nothing is written unless autosave is on and saving is enabled. prepareSave runs before
        // the piles are read.
        if (ShuffleScreen.cheatMode && !saveDisabled) {
            ((Board) state[12]).prepareSave();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                Pile[] piles = Board.piles;
                // The first pass counts the non-empty piles, because that count is the leading
                // byte loadGame uses to size its arrays.
                int used = 0;
                for (int i = 0; i < piles.length; i++) {
                    Pile pile = piles[i];
                    if (pile.count > 0) {
                        used++;
                    }
                }
                out.writeByte(used);
                for (int i = 0; i < piles.length; i++) {
                    Pile pile = piles[i];
                    int count;
                    if ((count = pile.count) > 0) {
                        // Each pile is written as its index, its card count, its open count and
                        // then its cards, all as single bytes. Because loadGame reads them with
                        // readByte, each value must fit in a signed byte, 0 to 127.
                        out.writeByte(i);
                        out.writeByte(count);
                        out.writeByte(piles[i].hiddenCount);
                        // loadGame reads back exactly count cards, so getCards must return count
                        // entries.
                        int[] cards = piles[i].getCards();
                        for (int j = 0; j < cards.length; j++) {
                            out.writeByte(cards[j]);
                        }
                    }
                }
                ((Board) state[12]).writeState(out);
                // The trailing fields must stay in this order (game state, usedOptions, byte flag 4,
                // score, move count, extra data) because loadGame reads them in the same order.
                out.writeByte(usedOptions);
                out.writeBoolean(((byte[]) state[24])[4] != 0);
                out.writeInt(Board.score);
                out.writeInt(((Board) state[12]).progress);
                ((Board) state[12]).writeExtra(out);
                out.flush();
                out.close();
                // Free play and challenges use separate stores, so neither overwrites the other.
                // An IOException skips the save without any message.
                if (mode == 0) {
                    saveRecord("sQuicDat", bytes.toByteArray(), 0);
                } else {
                    saveRecord("sChalDat", bytes.toByteArray(), 0);
                }
            } catch (IOException e) {
            }
        }
    }

    public static final boolean loadGame(Object[] state, Board game) {
        if (!ShuffleScreen.cheatMode) {
            return false;
        }
        byte[] data;
        if (mode == 0) {
            data = loadRecordStore("sQuicDat");
        } else {
            data = loadRecordStore("sChalDat");
        }
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                byte pileCount;
                // The leading byte gives the number of saved piles. Each pile is rebuilt in a new
                // Pile together with its original index.
                int[] indices = new int[pileCount = in.readByte()];
                Pile[] piles = new Pile[pileCount];
                for (int i = 0; i < pileCount; i++) {
                    indices[i] = in.readByte();
                    byte count = in.readByte();
                    piles[i] = new Pile();
                    piles[i].setHiddenCount(in.readByte());
                    for (int j = 0; j < count; j++) {
                        piles[i].addCard(in.readByte());
                    }
                }
                // Runs initGame without reloading hints, then game.init again, and only then
                // replaces the dealt piles with the saved ones before reading the remaining
                // fields.
                initGame(state, game, false);
                game.init();
                game.restorePiles(indices, piles);
                game.readState(in);
                usedOptions = in.readByte();
                ((byte[]) state[24])[4] = (byte) (in.readBoolean() ? 1 : 0);
                Board.score = in.readInt();
                game.progress = in.readInt();
                game.readExtra(in);
            } catch (IOException e) {
                return false;
            } finally {
                // On both success and failure, the stream is closed and the game state is reset to
                // 0.
                try {
                    in.close();
                    Board.phase = 0;
                } catch (Exception e) {}
            }
            return true;
        }
        return false;
    }

    private static void loadHintPages(Object[] state) {
        // Clears the old pages, the counter text and the text view first, so stale hints never
        // show when the new game has no hint data or reading fails.
        state[13] = null;
        state[19] = null;
        state[5] = null;
        DataInputStream in;
        if ((in = openStream(((Board) state[12]).hintData)) != null) {
            try {
                byte count;
                // The data starts with a page count byte, followed by that many pages, each read
                // by the SaveEntry constructor.
                SaveEntry[] pages = new SaveEntry[count = in.readByte()];
                for (int i = 0; i < count; i++) {
                    pages[i] = new SaveEntry(in);
                }
                state[13] = pages;
                ((int[]) state[4])[0] = -1;
                ((int[]) state[4])[1] = 0;
            } catch (IOException e) {
            }
        }
    }
}
