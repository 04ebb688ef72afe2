/*
 * Game-specific callback layer that a numbered-screen framework drives. The host (DCShuffle) and
 * the navigator (ShuffleScreen) call in here for per-frame updates, drawing, key presses, menu
 * commands, menu contents, visibility tests, staged loading, music and saving. Most state lives in
 * three places: the gameData array filled by GameResources.initSession, the BoardView that draws
 * and animates the board screens, and the static MenuLoader fields used by the link pages. The
 * constructor restores the "settings" and "FRAMEWORKDATA" records before anything else runs, and
 * saveFramework writes them back in the same order. setNavigator must be called before any screen
 * that reaches the navigator. Loading group 4 builds the styles that the shop, goal and arrow code
 * reads, and leaving group 4 releases them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements GameListener, so every public method here is a callback whose screen, group and
 * command numbers come from the framework's screen tables. The meaning of those numbers lives in
 * the switch statements below.
 */
public final class GameScreen implements GameListener {

    /**
     * True when resource string 13 exists and is not "nolink". It gates the online profile texts,
     * the extra party entries in isAvailable, the scroll resets in onEnter and the font-line
     * adjustments in layoutRow.
     */
    public static boolean linked = GameResources.getString(13) != null && !GameResources.getString(13).equals("nolink");

    /**
     * Receives language changes, the phase change when a round starts, and the restart after the
     * progress reset in command 103.
     */
    private DCShuffle host;
    private Image splashImage;
    /**
     * Milliseconds left on splash screens 88 and 89. updateScreen subtracts each frame's dt and
     * leaves at a negative value, so the default 3000 lasts a little over three seconds.
     */
    private int splashTimer = 3000;
    private Image dialogImage;
    /**
     * Menu of the most recently entered screen, stored at the end of onEnter. handleCommand and
     * the screen-13 preview in drawOverlay read its selected indices.
     */
    private Menu currentItem;
    private int currentScreen;
    /**
     * Screen key of the link page from which a link was last opened, or -1. playMusic reads it to
     * stop the music once instead of restarting the menu track.
     */
    private int linkOpenedScreen;
    /**
     * Codes queued by handleCommand, for example 2 when a purchase fails and 3 when an item is
     * still locked. updateScreen pops one per call before doing any other work, so queued replies
     * pre-empt normal screen logic.
     */
    private Stack replies = new Stack();
    private boolean started;
    /**
     * Resource id of the track last passed to playMusic, or -1 after a stop. It is static but
     * reset in the constructor, and onLoading resets it whenever a loading screen stops the
     * player.
     */
    private static int lastMusicId = -1;
    /**
     * Stays -1 until a language is chosen. It is stored as the first byte of the "settings"
     * record, and condition 114 and isVisible use -1 to decide whether the first-run language
     * picker is still needed.
     */
    private int languageIndex = -1;
    private static final boolean moreGamesEnabled;
    /**
     * True when the scene reports input type 4. label then swaps the part-0 text on screen 1, and
     * the scene screens refresh it from each result they return.
     */
    private boolean touchMode = false;
    private Scene scene;
    /**
     * Result of scene.query(2), taken at loading group 2 step 0. Step 1 opens the scene only when
     * it is true, and condition 115 exposes it.
     */
    private boolean hasSave;
    /**
     * Captured by fillItems for screen 6 so that onKey and command 106 can read its selection.
     * Command 106 drops it again after applying the language.
     */
    private Menu languageMenu;
    private Menu languageOptionsMenu;
    /**
     * Set by skipNext. The next updateScreen call returns 0 once, after any queued reply has been
     * served.
     */
    private boolean skipPending;
    /**
     * Hint panel shown while group 4 loads. onLoading creates it and clears it when loading ends,
     * and drawProgress mode 1 paints it.
     */
    private Menu hintRow;
    /**
     * Small monospace font data loaded in the constructor and applied to the language menus of
     * screens 5 and 6. The sound toggles 104 and 105 set it to null.
     */
    private Object[] smallFont;
    private Object[][] fonts;
    private Style[] softKeys;
    /**
     * Toggled by the round screens 95, 65540 and 65541. The first call starts a round and clears
     * the flag, and the following call sets it again and returns resultCode.
     */
    private boolean paused = true;
    private ShuffleScreen navigator;
    private BoardView board;
    /**
     * Screen code stored by setResult. It is handed back when the round screen's paused cycle
     * completes.
     */
    private int resultCode;
    /**
     * Shared 34-slot state array filled by GameResources.initSession. Nearly every GameResources
     * call here takes it as its first argument.
     */
    private Object[] gameData;
    /**
     * Points gathered through addScore since the last reset. onEnter clears it when leaving
     * screens 30 or 31, and label shows it through text 393228 on those screens.
     */
    private int score;
    /**
     * Achievements earned but not yet shown. addAchievement creates it on first use, screen 27
     * lists it, and leaving screen 27 empties it.
     */
    private Vector newAchievements;
    private Style achievementLeftArrow;
    private Style achievementRightArrow;
    private Style leftArrow;
    private Style rightArrow;
    /**
     * Ten slots, of which loadStep fills 0 to 7. Entries 0 to 5 are the shop tab icons, and 6 and
     * 7 are the shop arrows.
     */
    private Style[] iconStyles;
    /**
     * Loaded in group 4 step 1. setOption uses entries 4 and 5 as the open and done goal marks and
     * entry 6 as the goal title style.
     */
    private short[][] styleTable;
    private Style rootStyle;
    /**
     * True only when screen 144 was entered from screen 40; it backs condition 120.
     */
    private boolean helpOpen;
    private static final boolean lastLinkPresent;

    static {
        // The more-games features exist only when resource string 5 is present.
        moreGamesEnabled = GameResources.getString(5) != null;
        // Set only when the last title, the one reached through slot 3, is
        // present.
        lastLinkPresent = moreGamesEnabled && MenuLoader.loadLinks()[MenuLoader.loadLinks().length - 1] != null;
    }

    /**
     * Text ids of the fixed hint lines that onLoading picks from at random for the group-4 loading
     * screen.
     */
    private static int[] bannerIds;
    /**
     * Index into MenuLoader's link list chosen by commands 12 to 15. onSoftKey on screen 107 shows
     * only that link, so a command must set it first.
     */
    private int pickedLink;
    /**
     * Which of the three level entries 6 to 8 on screens 9 and 40 receives the highlight style in
     * addListItem. It is drawn at random once, in the constructor.
     */
    private int highlightedLink;
    /**
     * Link opened by command 16. isAvailable entry 10, setOption screen 85 and fillItems screen 40
     * refresh it from GameResources.getHotLink.
     */
    private String hotLink;
    /**
     * Row chosen with command 63. fillItems screen 51 passes it to buildRankText.
     */
    private int rankTableIndex;
    /**
     * Space-joined words of the chosen rank row. setPage shows it as the screen-51 title, and
     * onScreenClosed clears it.
     */
    private String rankTableTitle;
    /**
     * Music choice from 0 to 5; see playMusic for the mapping. It is the first int of the
     * FRAMEWORKDATA record.
     */
    private int musicTrack = 5;
    /**
     * True when resource string 16 exists. It enables key-sequence entry on screens 26, 102 and
     * 65536 and the test keys that follow it.
     */
    public static final boolean trialMode = GameResources.getString(16) != null;
    /**
     * Expected key sequence for onKey, one decimal digit per char.
     */
    private static final char[] codeDigits = new Integer(78632).toString().toCharArray();
    /**
     * Set after the full sequence is typed on a code-entry screen. It enables the extra keys on
     * screens 13 and 96 and makes saveFramework skip writing.
     */
    public static boolean unlocked;
    /**
     * Position of the next expected digit in codeDigits. Any mismatch and any completed sequence
     * reset it to 0.
     */
    private int codeIndex;
    /**
     * Notice built when the sequence completes. drawItem paints it over screens 26 and 65536 until
     * overlayTimer runs out.
     */
    private Menu overlay;
    /**
     * Milliseconds before the notice is disposed, counted down in updateScreen.
     */
    private int overlayTimer;
    /**
     * Set by command 33 and cleared when group 4 is left; it backs conditions 139 and 142.
     */
    private boolean tutorialShown;
    /**
     * Set when screen 96 is entered and cleared on entering screen 25; condition 140 reads it.
     */
    private boolean waitingFlag;
    /**
     * Row that screen 25 selects the next time it is entered, then reset to -1. Commands 57, 95
     * and 97 and the entries to screens 126 and 140 set it.
     */
    private int pendingSelect = -1;
    /**
     * The first label call for the four special text ids appends getLabel(1) and sets this flag.
     * Every later call appends getLabel(0).
     */
    private boolean nameLoaded = false;
    /**
     * Name text stored by command 53, sent by command 54 to create a party, and length-checked by
     * condition 147.
     */
    private String nameInput;

    /**
     * Restores saved settings and progress, builds the session state and the board, and prepares a
     * link highlight. Nothing here needs the navigator, which is supplied later.
     */
    public GameScreen(DCShuffle shuffle, Object[][] data, Style[] softKeys) {
        this.host = shuffle;
        this.fonts = data;
        this.softKeys = softKeys;
        scene = GameResources.getMenuState();
        // Input type 4 is treated as touch input throughout.
        touchMode = scene.getInputType() == 4;

        // If the font cannot be loaded, smallFont stays null and the language menus receive null
        // fonts.
        try {
            Object[] fts = new Object[3];
            Menu.loadFont(fts, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
            smallFont = fts;
        } catch (IOException e) {
        }

        // Assigned on every construction although the field is static.
        bannerIds = new int[] { 1114113, 1179648, 1179649 };
        lastMusicId = -1;

        // When resource string 7 exists the locale comes from GameResources. When only one locale
        // exists, index 0 is fixed, so the language screens stay hidden.
        if (GameResources.getString(7) != null) {
            languageIndex = GameResources.getLocaleIndex();
        } else if (GameResources.getLocaleData().length == 1) {
            languageIndex = 0;
        }

        byte[] buf;

        // The settings record holds the language in byte 0 and the volume in byte 1. A stored
        // record overrides the defaults chosen above.
        if ((buf = GameResources.loadRecordStore("settings")) != null) {
            // The byte keeps its sign, so a saved -1 leaves the language unset and the picker
            // still appears.
            languageIndex = buf[0];
            if (languageIndex != -1) {
                host.setLanguage(languageIndex);
            }

            GameResources.setVolume(buf[1]);
        }

        Utils.init();

        // GameResources.initSession fills the array and registers this object as its listener.
        Object[] state = new Object[34];
        GameResources.initSession(state, this);
        gameData = state;

        Session session = new Session();
        board = new BoardView();
        // The board needs gameData and the fonts, so it is built only after initSession.
        board.init(gameData, session, fonts);

        // The default music track of 3 applies when no record exists. It overrides the field
        // initialiser.
        musicTrack = 3;

        // Read order is musicTrack, then the board's data, then the game state, which mirrors
        // saveFramework. A read that fails part way keeps the values read before the failure.
        if ((buf = GameResources.loadRecordStore("FRAMEWORKDATA")) != null) {
            try {
                DataInputStream rms = new DataInputStream(new ByteArrayInputStream(buf));
                musicTrack = rms.readInt();
                board.load(rms);
                GameResources.readState(gameData, rms);
            } catch (IOException ex) {
            }
        }

        if (moreGamesEnabled) {
            highlightedLink = Utils.nextRandom(3);
        }
    }

    /**
     * Must be called before screens that use the navigator, such as the round screens, the back
     * commands and the page builders.
     */
    public final void setNavigator(ShuffleScreen navigator) {
        this.navigator = navigator;
    }

    /**
     * The started flag lets the next updateScreen call restart the board screen music.
     */
    public final void resume() {
        started = true;
        board.resume();
    }

    /**
     * Boxes the code so that updateScreen can pop it on its next call.
     */
    private void pushReply(int reply) {
        replies.push(new Integer(reply));
    }

    /**
     * Returns the framework's next-step code. -1 means nothing changed, -2 and -3 close splash,
     * scene and link screens, and other values are target screen numbers. Board screens return
     * whatever nonzero code board.update produces.
     */
    public final int updateScreen(int screen, Menu item, int dt) {
        // Replies are served last-in first-out, and only one per call.
        if (!replies.isEmpty()) {
            return ((Integer) replies.pop()).intValue();
        }

        if (skipPending) {
            skipPending = false;
            return 0;
        }

        // The first call after resume restarts the mode music for the board screens, because
        // resume does not pass through onEnter.
        if (started) {
            started = false;

            if (screen == 106 || screen == 109) {
                playMusic(screen);
            }
        }

        // Menu types 8, 9, 13, 14, 16 and 21 sit over the board, so the board keeps animating
        // beneath them. Screen 38 is excluded.
        if (item != null) {
            int menuType = item.type;
            if ((menuType == 8 || menuType == 9 || menuType == 21 || menuType == 14 || menuType == 16 || menuType == 13) && screen != 38) {
                board.update(dt);
            }
        }

        // The first switch handles game progress. The board screens end the frame on any nonzero
        // board result.
        switch (screen) {
            case 96:
            case 106:
            case 108:
            case 109: {
                int update;

                if ((update = board.update(dt)) != 0) {
                    return update;
                }

                break;
            }

            // GameResources.update result 4 leads to one screen and result 5 to another. For
            // screen 97 the pair is 35 and 34, and result 5 also records stage statistics and adds
            // 100 ticks.
            case 97:
                switch (GameResources.update(gameData, dt)) {
                    case 4:
                        return 35;

                    case 5:
                        advanceStage();
                        GameResources.addTicks(gameData, 100);
                        return 34;
                }

                break;

            case 98:
                switch (GameResources.update(gameData, dt)) {
                    case 4:
                        return 38;

                    case 5:
                        advanceStage();
                        return 37;
                }

                break;

            // Screen 99 resets the player's stats before advanceStage records the new ones.
            case 99:
                switch (GameResources.update(gameData, dt)) {
                    case 4:
                        return 47;

                    case 5:
                        GameResources.getAvatarData(gameData).resetStats();
                        advanceStage();
                        return 46;
                }

                break;

            case 100:
                switch (GameResources.update(gameData, dt)) {
                    case 4:
                        return 51;

                    case 5:
                        advanceStage();
                        return 50;
                }

                break;

            // Screen 101 records the game under the party passcode before advanceStage, so
            // hasPlayed there already sees this game.
            case 101:
                switch (GameResources.update(gameData, dt)) {
                    case 4:
                        return 56;

                    case 5:
                        GameResources.getAvatarData(gameData).recordGame(GameResources.getPartyPasscode(gameData));
                        advanceStage();
                        return 55;
                }

                break;

            // Screens 104, 110 and 111 only route the result; no statistics are recorded.
            case 104:
                switch (GameResources.update(gameData, dt)) {
                    case 4:
                        return 62;

                    case 5:
                        return 61;
                }

                break;

            case 110:
                switch (GameResources.update(gameData, dt)) {
                    case 4:
                        return 44;

                    case 5:
                        return 43;
                }

                break;

            case 111:
                switch (GameResources.update(gameData, dt)) {
                    case 4:
                        return 40;

                    case 5:
                        return 39;
                }

                break;

            default:
                break;
        }

        // The second switch handles the framework screens: splashes, link pages, scene dialogs and
        // rounds.
        switch (screen) {
            case 88:
            case 89:
                // The splash screens leave once splashTimer drops below zero. A fire key sets it to
                // 0, and onEnter sets 5000 for screen 89.
                splashTimer -= dt;

                if (splashTimer < 0) {
                    return -2;
                }

                break;

            // Link pages keep a small state machine in MenuLoader. adState 0 or more selects a
            // page, -1 the exit page and -2 the help page, and adIndex records which one is
            // installed.
            case 90:
            case 94:
            case 103:
            case 105:
            case 107:
            case 65538:
            case 65539:
                if (moreGamesEnabled) {
                    // 0 keeps the pages open, 1 leaves after opening a link, 2 just leaves
                    int status = 0;
                    AppState.busy = true;
                    MenuLoader.adTimer += dt;
                    int result;

                    // An empty link list leaves immediately with result 2, without opening a page.
                    if (MenuLoader.links.length == 0) {
                        result = 2;
                    } else {
                        Menu page = null;

                        if (MenuLoader.adState >= 0) {
                            page = MenuLoader.menuItems[MenuLoader.adState];
                        } else if (MenuLoader.adState == -1) {
                            page = MenuLoader.exitMenu;
                        } else if (MenuLoader.adState == -2) {
                            page = MenuLoader.helpMenu;
                        }

                        // The first frame after adState changes installs the new page and resets
                        // it. Events are processed only once the installed menu matches adState.
                        if (MenuLoader.menu != null && MenuLoader.menu == page) {
                            int[] event;

                            if ((event = MenuLoader.menu.update(dt)) != null) {
                                // On the help page (-2) any event returns to the page stored in
                                // adCount. On the exit page any event leaves.
                                if (MenuLoader.adIndex < 0) {
                                    if (MenuLoader.adIndex == -2) {
                                        MenuLoader.adState = MenuLoader.adCount;
                                    } else {
                                        status = 2;
                                    }
                                } else if (event[1] == MenuLoader.menuWidth) {
                                    if ((MenuLoader.adUrl = MenuLoader.links[MenuLoader.adIndex]).equals("nolink")) {
                                        MenuLoader.adCount = MenuLoader.adIndex;
                                        MenuLoader.adState = -2;
                                    } else if (AppState.openLink(MenuLoader.adUrl)) {
                                        status = 1;
                                    } else {
                                        MenuLoader.adState = -1;
                                    }
                                } else {
                                    status = 2;
                                }
                            }
                        } else {
                            MenuLoader.adIndex = MenuLoader.adState;
                            MenuLoader.menu = page;
                            page.reset();
                        }

                        // Leaving resets both indices to 0 and drops every page menu and arrow
                        // image, so the next visit starts from page 0.
                        if (status != 0) {
                            MenuLoader.adIndex = 0;
                            MenuLoader.adState = 0;
                            GameResources.freeResources();
                            MenuLoader.menu = null;
                            MenuLoader.menuItems = null;
                            MenuLoader.exitMenu = null;
                            MenuLoader.helpMenu = null;
                            MenuLoader.leftArrow = null;
                            MenuLoader.rightArrow = null;
                        }

                        result = status;
                    }

                    if (result != 0) {
                        if (result == 1) {
                            // Remembering the key lets playMusic tell a return from an opened link
                            // apart from a normal exit.
                            linkOpenedScreen = screen;
                        } else {
                            linkOpenedScreen = -1;
                        }

                        return -3;
                    }
                }

                break;

            // Scene dialog screens close on any nonzero scene result. Screen 93 returns -3 and the
            // others -2.
            case 91:
            case 92:
            case 93:
            case 112:
            case 113:
            case 65542:
            case 65543: {
                int result;

                if ((result = scene.update(dt)) != 0) {
                    touchMode = result == 4;

                    if (screen == 93) {
                        return -3;
                    }

                    return -2;
                }

                break;
            }

            // Round screens alternate on each call. An unpaused call starts the round and sets
            // phase 2 on the host, and the next call pauses again and returns resultCode.
            case 95:
            case 65540:
            case 65541:
                if (paused) {
                    GameResources.getAvatarData(gameData).startRound();
                    navigator.clearSentFlag();
                    paused = false;
                    host.setPhase(2);
                    break;
                }

                paused = true;
                return resultCode;

            default:
                break;
        }

        // The notice exists only in trial mode, so the timer is checked only then.
        if (trialMode && overlayTimer > 0) {
            overlayTimer -= dt;

            if (overlayTimer <= 0) {
                if (trialMode && overlay != null) {
                    overlay.dispose();
                    overlay = null;
                }
            }
        }

        return -1;
    }

    /**
     * Records win statistics from the level stored in gameData. Level 6 or more counts a win, and
     * also a repeat if the party passcode was already played. Level 21 or more also counts a big
     * win, so at level 25 after a replay all three are recorded.
     */
    private void advanceStage() {
        int level;
        if ((level = GameResources.getLevel(gameData)) >= 6 && GameResources.getAvatarData(gameData).hasPlayed(GameResources.getPartyPasscode(gameData))) {
            GameResources.getAvatarData(gameData).recordRepeat();
        }

        if (level >= 6) {
            GameResources.getAvatarData(gameData).recordWin();
        }

        if (level >= 21) {
            GameResources.getAvatarData(gameData).recordBigWin();
        }
    }

    /**
     * Paints the board or backdrop behind the current menu first, then the screen-specific layer.
     * Splash screens return early, so nothing else is drawn over them.
     */
    public final void drawOverlay(int screen, Menu item, Graphics g) {
        int w = GameResources.getCanvasWidth();
        int h = GameResources.getScreenHeight();

        if (item != null) {
            int menuType = item.type;

            // Board-backed types paint the board. Type 13 draws the player on a backdrop, and type
            // 22 draws only the backdrop.
            if (menuType != 8 && menuType != 9 && menuType != 21 && menuType != 14 && menuType != 20 && menuType != 16) {
                if (menuType == 13) {
                    Backdrop.get(2).paint(g, 0, 0, w, h);

                    Avatar player = GameResources.getAvatarData(gameData);

                    // The shop preview equips the highlighted item, draws, and restores the old
                    // item, so browsing never changes the saved outfit.
                    if (screen == 13) {
                        int index = currentItem.selectedIndex;
                        Menu subItem = currentItem.getChild(index);
                        int slot = mapSlot(index);
                        int itemIndex = subItem.selectedIndex;

                        // The slot-4 tab also lists slot-7 items after its own. If items[4] had 5
                        // entries, row 6 would become slot 7 item 1.
                        if (slot == 4 && itemIndex >= ItemTable.items[4].length) {
                            itemIndex -= ItemTable.items[4].length;
                            slot = 7;
                        }

                        int old = player.getEquipped(slot);
                        player.setEquipped(slot, itemIndex);
                        board.drawPlayer(g, player, w >> 1, 0, Graphics.HCENTER | Graphics.VCENTER, false);
                        player.setEquipped(slot, old);
                        board.drawHighlight(g);
                    } else {
                        board.drawPlayer(g, player, w >> 1, 0, Graphics.HCENTER | Graphics.VCENTER, false);
                    }
                } else if (menuType == 22) {
                    drawBackground(g);
                }
            } else {
                board.paint(g);
            }
        }

        switch (screen) {
            case 88:
                g.setColor(16777215);
                g.fillRect(0, 0, w, h);
                g.drawImage(splashImage, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
                return;

            case 89:
                // Both gradient colours are white, so the dialog image sits on a plain white
                // screen.
                Menu.fillGradient(g, 0, 0, w, h, 16777215, 16777215, 2);
                g.drawImage(dialogImage, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
                return;

            case 90:
            case 94:
            case 103:
            case 105:
            case 107:
            case 65538:
            case 65539:
                if (moreGamesEnabled) {
                    drawBackground(g);

                    // Exit and help pages are drawn at the origin and skip the arrow decoration.
                    if (MenuLoader.adIndex < 0) {
                        if (MenuLoader.adIndex == -1) {
                            MenuLoader.exitMenu.paintAt(g, 0, 0);
                        }

                        if (MenuLoader.adIndex == -2) {
                            MenuLoader.helpMenu.paintAt(g, 0, 0);
                        }

                        return;
                    }

                    if (MenuLoader.menu != null) {
                        int offset = 0;

                        // With more than one link the page moves right by one arrow width plus 5
                        // px so that the left arrow has room.
                        if (MenuLoader.linkCount > 1) {
                            offset = MenuLoader.rightArrow.getWidth() + 5;
                        }

                        MenuLoader.menu.paintAt(g, offset, 0);

                        if (MenuLoader.adIndex > -1 && MenuLoader.linkCount > 1) {
                            // The arrows bounce outward by 0 to 4 px, moving one pixel every 120
                            // ms of adTimer. At adTimer 480 the bounce is 4, and at 600 it wraps
                            // back to 0.
                            int bounce = MenuLoader.adTimer / 120 % 5;
                            g.drawImage(MenuLoader.leftArrow, 5 - bounce, GameResources.getScreenHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
                            g.drawImage(MenuLoader.rightArrow, GameResources.getCanvasWidth() - 5 + bounce, GameResources.getScreenHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
                        }
                    }
                }

                break;

            case 91:
            case 92:
            case 93:
            case 112:
            case 113:
            case 65542:
            case 65543:
                drawBackground(g);

                // The scene dialog is painted only while it is visible and not closing.
                if (scene.visible && !scene.closing) {
                    if (scene.dialog != null) {
                        scene.dialog.paintAt(g, 0, 0);
                    }
                }

                return;

            case 96:
            case 108:
                board.paint(g);
                return;

            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 104:
            case 110:
            case 111:
                Backdrop.get(0).paint(g, 0, 0, w, h);
                GameResources.render(gameData, g);
                return;

            case 106:
            case 109:
                board.paint(g);
                return;

            default:
                break;
        }
    }

    /**
     * Shared full-screen backdrop 2, sized to the canvas width and screen height.
     */
    private static void drawBackground(Graphics g) {
        Backdrop.get(2).paint(g, 0, 0, GameResources.getCanvasWidth(), GameResources.getScreenHeight());
    }

    /**
     * Called on every screen change. It picks the board mode from the screen or menu type, saves
     * when leaving certain screens, applies pending selections and starts the screen's music.
     * currentItem and currentScreen are updated last, so everything above still sees the previous
     * values.
     */
    public final void onEnter(int fromScreen, int screen, Menu item) {
        GameResources.getAvatarData(gameData).refresh();

        // Screens 38 and 96 force modes 1 and 0. Otherwise menu type 8 gives mode 3, types 14 and
        // 20 mode 1, and types 9, 16 and 21 mode 2.
        if (screen == 38) {
            board.setMode(1, screen);
        } else if (screen == 96) {
            board.setMode(0, screen);
        } else if (item != null) {
            if (item.type == 8) {
                board.setMode(3, screen);
            } else if (item.type != 14 && item.type != 20) {
                if (item.type == 9 || item.type == 21 || item.type == 16) {
                    board.setMode(2, screen);
                }
            } else {
                board.setMode(1, screen);
            }
        }

        // Leaving the shop (screen 13) saves progress, and leaving screen 2 or 38 saves the
        // language and volume.
        if (fromScreen == 13) {
            saveFramework();
        }

        if (fromScreen == 2 || fromScreen == 38) {
            saveSettings();
        }

        if (fromScreen == 30 || fromScreen == 31) {
            score = 0;
        }

        if (screen == 144) {
            helpOpen = (fromScreen == 40);
        }

        if (fromScreen == 27) {
            newAchievements.removeAllElements();
        }

        switch (screen) {
            // Screen 10 overrides the mode chosen above with mode 5.
            case 10:
                board.setMode(5, screen);
                break;

            case 16:
                if (fromScreen == 23) {
                    item.select(1);
                }

                break;

            // Applies the row queued by a command or a previous screen, then lets the board show
            // the selected item.
            case 25:
                if (pendingSelect != -1) {
                    item.select(pendingSelect);
                    pendingSelect = -1;
                }

                waitingFlag = false;
                board.selectItem(item.selectedIndex);
                break;

            case 26:
                if (linked) {
                    Backdrop.resetScroll();
                }

                break;

            case 40:
                if (linked) {
                    Panel.resetScroll();
                }

                break;

            case 96:
                waitingFlag = true;
                board.start();
                pendingSelect = -1;
                break;

            // Board screens 106 and 109 raise the Utils table size to 1024. onScreenClosed lowers
            // it back to 256.
            case 106:
            case 109:
                Utils.setTableSize(1024);
                board.setMode(4, screen);
                board.start();
                break;

            case 108:
                board.setMode(6, screen);

                // Coming back from screen 12 keeps the board scroll position; any other entry
                // scrolls to the top.
                if (fromScreen != 12) {
                    board.scrollTo(0);
                }

                board.start();
                break;

            case 126:
                if (fromScreen == 142) {
                    pendingSelect = 6;
                }

                break;

            case 140:
                if (fromScreen == 75) {
                    pendingSelect = 2;
                }

                break;

            default:
                break;
        }

        // Screen 89 gets a longer splash of 5000 ms.
        switch (screen) {
            case 89:
                splashTimer = 5000;
                break;

            default:
                break;
        }

        playMusic(screen);
        currentItem = item;
        currentScreen = screen;
    }

    /**
     * Handles one key event. Board and game-data screens forward the raw key, code-entry screens
     * check the key sequence, link pages turn pages, splashes skip on fire, and scene screens pass
     * keys to the dialog.
     */
    public final void onKey(int screen, Menu item, int keyCode, int action) {
        if (screen == 82) {
            return;
        }

        // keyToDigit maps the device key to a Canvas digit code, which the checks below compare
        // with KEY_NUM constants and raw character codes.
        int key = GameResources.keyToDigit(keyCode);

        // Left and right on screen 25 change the selected row, so the board preview follows it.
        if (screen == 25 && action == 0 && (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6)) {
            board.selectItem(item.selectedIndex);
        }

        // Fire is a digit-5 press, or an action-3 event on the soft key whose priority is 0.
        boolean fire = action == 0 && key == Canvas.KEY_NUM5 || action == 3 && GameResources.getSoftKeyPriority(keyCode) == 0;

        switch (screen) {
            case 13:
                // In trial mode after unlocking, key code 51 cycles the player mode 0 to 4 to 2 to
                // 0. Any other mode resets to 0.
                if (trialMode && unlocked && action == 0 && key == 51) {
                    Avatar player = GameResources.getAvatarData(gameData);
                    int mode = player.getMode();
                    int newMode = 0;

                    if (mode == 0) {
                        newMode = 4;
                    } else if (mode == 4) {
                        newMode = 2;
                    } else if (mode == 2) {
                        newMode = 0;
                    }

                    player.setMode(newMode);
                }

                break;

            case 96:
                // Trial-mode test keys on screen 96: code 42 adds 1000 coins, and code 48 raises
                // the level by one up to a cap of 5.
                if (trialMode && unlocked && action == 0) {
                    if (key == 42) {
                        GameResources.getAvatarData(gameData).addCoins(1000);
                        board.keyEvent(keyCode, action);
                        break;
                    }

                    if (key == 48) {
                        Avatar player = GameResources.getAvatarData(gameData);
                        int level;

                        if ((level = player.getLevel()) < 5) {
                            player.setLevel(level + 1);
                        }
                    }
                }

                board.keyEvent(keyCode, action);
                break;

            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 104:
            case 110:
            case 111:
                GameResources.handleInput(gameData, keyCode, action);
                break;

            case 106:
            case 109:
                board.keyEvent(keyCode, action);
                break;

            case 108:
                board.keyEvent(keyCode, action);
                break;

            default:
                break;
        }

        switch (screen) {
            case 5:
                return;

            case 6:
                // Moving through the language list relabels soft key 0 with the second column of
                // the highlighted locale.
                if (action == 0 && (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM8)) {
                    int index = languageMenu.selectedIndex;
                    GameResources.setSoftKeyLabel(0, GameResources.getLocaleData()[index][1]);
                    return;
                }

                break;

            case 26:
            case 102:
            case 65536:
                // Each press is compared with the next digit. keyCode minus 48 turns the character
                // codes for 0 to 9 into digit values. A match advances the position; finishing the
                // sequence unlocks and shows the notice; any mismatch starts over.
                if (trialMode && action == 0) {
                    if (Character.digit(codeDigits[codeIndex], 10) == keyCode - 48) {
                        codeIndex++;

                        if (codeIndex < codeDigits.length) {
                            break;
                        }

                        unlocked = true;
                        navigator.unlock();

                        if (trialMode) {
                            int w = GameResources.getCanvasWidth();
                            int h = GameResources.getScreenHeight();
                            // The notice takes three quarters of the width and height minus the
                            // footer, centred. On a 240-px-wide screen it is 180 px wide at x 30.
                            int width = w - (w >> 2);
                            int height = h - (h >> 2) - GameResources.getFooterHeight();
                            int x = w - width >> 1;
                            int y = h - height >> 1;
                            overlayTimer = 5000;
                            overlay = new Menu();
                            overlay.init(1, 2, 0);
                            overlay.setTitle(GameResources.readString(1572868), (Image) null, 1);
                            overlay.setEntry(0, 1, GameResources.readString(-2), (Image[]) null, -1);
                            overlay.setEntry(1, 1, GameResources.readString(589826), (Image[]) null, -1);
                            overlay.softKeys[0] = 1;
                            overlay.setLayout(4);
                            overlay.setBounds(x, y, width, height);
                        }
                    }

                    codeIndex = 0;
                }

                break;

            case 90:
            case 94:
            case 103:
            case 105:
            case 107:
            case 65538:
            case 65539:
                if (moreGamesEnabled) {
                    if (MenuLoader.menu != null) {
                        if (MenuLoader.menuItems != null) {
                            int pageKey = 0;

                            if (action == 0) {
                                pageKey = GameResources.keyToDigit(keyCode);
                            }

                            // Keys 4 and 6 step adState backwards and forwards with wrap-around,
                            // but only while a real page is shown. With 3 pages, going back from
                            // page 0 goes to page 2.
                            if (MenuLoader.adIndex >= 0) {
                                if (pageKey == Canvas.KEY_NUM4) {
                                    if (--MenuLoader.adState < 0) {
                                        MenuLoader.adState = MenuLoader.menuItems.length - 1;
                                    }
                                } else if (pageKey == Canvas.KEY_NUM6 && ++MenuLoader.adState > MenuLoader.menuItems.length - 1) {
                                    MenuLoader.adState = 0;
                                }
                            }
                        }

                        // The page menu sees every key after the paging logic, including 4 and 6.
                        MenuLoader.menu.keyPressed(keyCode, action);
                    }

                    return;
                }

                // fall through
            case 88:
            case 89:
                if (fire) {
                    splashTimer = 0;
                    return;
                }

                break;

            case 91:
            case 92:
            case 93:
            case 112:
            case 113:
            case 65542:
            case 65543:
                // Keys reach the scene dialog only while it is visible and not closing.
                if (scene.visible && !scene.closing) {
                    if (scene.dialog != null) {
                        scene.dialog.keyPressed(keyCode, action);
                    }
                }

                return;

            default:
                break;
        }
    }

    /**
     * Answers the framework's numbered questions about state when it chooses branches or shows
     * entries. Unknown numbers answer false.
     */
    public final boolean testCondition(int condition) {
        switch (condition) {
            case 114:
                return languageIndex == -1;

            case 115:
                return hasSave;

            case 116:
                return true;

            case 117:
                return false;

            case 118:
            case 119:
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
                return GameResources.isComplete(gameData);

            case 120:
                return helpOpen;

            case 121:
                return Progress.getState() == 1;

            case 122:
                return Progress.isFinished();

            case 123:
                return Progress.getState() == 3;

            case 124:
                return GameResources.getAvatarData(gameData).getLevel() > 0;

            case 125:
                return newAchievements != null && newAchievements.size() > 0;

            // Condition 126 changes state: a true answer acknowledges the level-up and grants
            // Tuning.levelRewards for the new level as both ticks and coins. Asking again then
            // returns false.
            case 126: {
                boolean levelUp = gameData != null && GameResources.getAvatarData(gameData).hasLevelUp();

                if (levelUp) {
                    GameResources.getAvatarData(gameData).acknowledgeLevel(GameResources.getAvatarData(gameData).getLevel());
                    int reward = Tuning.levelRewards[GameResources.getAvatarData(gameData).getLevel()];
                    GameResources.addTicks(gameData, reward);
                    GameResources.getAvatarData(gameData).addCoins(reward);
                }

                return levelUp;
            }

            case 127:
            case 128:
            case 129:
                return linked;

            case 130:
                return GameResources.hasVisitedParties(gameData);

            case 131:
                return GameResources.isComplete(gameData);

            case 132:
                return GameResources.getRosterNotices(gameData).size() > 0;

            case 133:
            case 141:
                return GameResources.getAvatarData(gameData).getLevel() >= 5;

            case 139:
            case 142:
                return tutorialShown;

            case 140:
                return waitingFlag;

            case 143:
                return scene.query(5);

            case 144:
                return scene.query(3);

            case 145:
                return scene.query(5);

            case 146:
                return GameResources.hasTexts();

            case 147:
                // Name length must be 3 to 24 characters; this is the number label shows on screen
                // 86.
                return nameInput.length() >= 3 && nameInput.length() <= 24;

            case 148: {
                String name = GameResources.getAvatarData(gameData).getName();
                // Player name length must be 3 to 12; this is the number label shows on screen 87.
                return name.length() >= 3 && name.length() <= 12;
            }

            default:
                return false;
        }
    }

    /**
     * Paints one menu item. Styles 5 and 6 get a white backdrop first, shop-type items also draw
     * the board's menu part, and the trial notice is painted on top last.
     */
    public final void drawItem(int sty, Graphics g, Menu item) {
        if (sty == 6 || sty == 5) {
            g.setColor(16777215);
            g.fillRect(0, 0, GameResources.getCanvasWidth(), GameResources.getScreenHeight());
        }

        item.paint(g);

        if (item.type == 14) {
            board.drawMenu(g, item);
        }

        if (trialMode && (sty == 26 || sty == 65536) && overlay != null) {
            overlay.paint(g);
        }
    }

    /**
     * Runs a menu command in two passes. The first switch covers game actions, the second page
     * modes, volume, language and reset. A command number that appears in both switches runs both
     * parts.
     */
    public final void handleCommand(int screen, int command) {
        switch (command) {
            case -262:
            case 0:
            case 17:
            case 94:
                navigator.requestBack();
                break;

            // Shop selection. It maps the tab to a slot, folds slot-7 rows out of the slot-4 tab,
            // and then toggles equipping an owned item, buys and equips a new one, or queues reply
            // 2 on a failed purchase and reply 3 for a locked item.
            case 1: {
                int index = currentItem.selectedIndex;
                Menu subItem = currentItem.getChild(index);
                int itemIndex = subItem.selectedIndex;
                Avatar player = GameResources.getAvatarData(gameData);
                int slot;

                if ((slot = mapSlot(index)) == 4 && itemIndex >= ItemTable.items[slot].length) {
                    itemIndex -= ItemTable.items[slot].length;
                    slot = 7;
                }

                if (isUnlocked(slot, itemIndex)) {
                    if (player.hasItem(slot, itemIndex)) {
                        if (player.getEquipped(slot) == itemIndex) {
                            player.setEquipped(slot, -1);
                        } else {
                            player.setEquipped(slot, itemIndex);
                        }
                    } else if (!player.tryBuy(slot, itemIndex)) {
                        pushReply(2);
                        currentItem.reset();
                    } else {
                        player.setEquipped(slot, itemIndex);
                    }
                } else {
                    pushReply(3);
                }

                // Refreshing the row states after every choice keeps the owned, equipped and
                // locked marks in line with the player.
                updateItemStates(subItem, slot);
                currentItem.reset();
                break;
            }

            // Saves before asking the app to exit, so progress is kept.
            case 5:
            case 24:
                saveFramework();
                AppState.instance.exitRequested = true;
                break;

            case 11:
            case 19:
            case 81:
            case 93:
                // Starts a match between the player and the board's current opponent.
                Progress.start(GameResources.getAvatarData(gameData), board.getOpponent());
                break;

            // Without moreGamesEnabled, each of cases 12 to 15 falls through to 16 and opens hotLink
            // instead of picking a level.
            case 12:
                if (moreGamesEnabled) {
                    pickedLink = pickLink(0);
                    break;
                }

                // fall through
            case 13:
                if (moreGamesEnabled) {
                    pickedLink = pickLink(1);
                    break;
                }

                // fall through
            case 14:
                if (moreGamesEnabled) {
                    pickedLink = pickLink(2);
                    break;
                }

                // fall through
            case 15:
                if (moreGamesEnabled) {
                    pickedLink = pickLink(3);
                    break;
                }

                // fall through
            case 16:
                GameResources.stopPlayer();
                GameResources.lockRecords();
                AppState.openLink(hotLink);
                break;

            case 20:
            case 45:
                GameResources.requestRefresh(gameData);
                break;

            case 25: {
                // Replaces the player with a fresh Avatar in gameData.
                Avatar player = new Avatar();
                GameResources.setAvatarData(gameData, player);
                break;
            }

            case 27:
                GameResources.getAvatarData(gameData).setTeam(currentItem.values[0]);
                break;

            case 28:
                GameResources.getAvatarData(gameData).setStyle(currentItem.values[1]);
                break;

            case 29:
                GameResources.getAvatarData(gameData).setStatusText(currentItem.getText(0));
                break;

            case 30:
                GameResources.getAvatarData(gameData).setName(currentItem.getText(0));
                break;

            case 31:
                GameResources.reset(gameData, true);
                saveFramework();
                break;

            case 32:
                GameResources.requestNewAccount(gameData, GameResources.getAvatarData(gameData).getName());
                break;

            case 33:
                board.beginTutorial();
                tutorialShown = true;
                break;

            // The achievement id depends on whether the menu state reports touch input, and
            // progress is saved right after.
            case 34:
            case 37:
                if (GameResources.getMenuState().getInputType() == 4) {
                    addAchievement(21716);
                    saveFramework();
                } else {
                    addAchievement(21715);
                    saveFramework();
                }

                break;

            case 35:
            case 38:
                GameResources.reset(gameData, false);
                break;

            case 36:
                GameResources.requestLogin(gameData, currentItem.getText(0), currentItem.getText(1));
                break;

            case 41:
                currentItem.setText("");
                break;

            case 42: {
                String value = currentItem.getText(0);
                GameResources.getAvatarData(gameData).postMessage(value);
                GameResources.setPendingMessage(gameData, value);
                currentItem.setText("");
                GameResources.requestRefresh(gameData);
                break;
            }

            case 43:
            case 46:
                saveFramework();
                break;

            case 48:
                GameResources.requestJoinAnyParty(gameData);
                break;

            case 49:
                GameResources.requestJoinParty(gameData, currentItem.getText(0));
                break;

            case 50:
            case 55:
                GameResources.clearMessages(gameData);
                saveFramework();
                break;

            // The selected row indexes the visited-party copy, and its second column is the party
            // code sent with the join request.
            case 52: {
                int row = currentItem.selectedIndex;
                String value = GameResources.copyVisitedParties(gameData)[row][1];
                GameResources.requestJoinParty(gameData, value);
                break;
            }

            case 53:
                nameInput = currentItem.getText(0);
                break;

            case 54:
                GameResources.requestCreateParty(gameData, nameInput);
                break;

            case 57:
                pendingSelect = 5;
                board.prepare();
                break;

            case 59:
                GameResources.getAvatarData(gameData).setName(currentItem.getText(0));
                saveFramework();
                break;

            case 60:
                GameResources.requestSync(gameData);
                break;

            // Joins the row's words with single spaces, so {"Top","Ten"} becomes "Top Ten".
            case 63: {
                rankTableIndex = currentItem.selectedIndex;
                rankTableTitle = "";
                String[] words = currentItem.texts[rankTableIndex];

                for (int i = 0; i < words.length; i++) {
                    rankTableTitle = rankTableTitle + words[i];

                    if (i < words.length - 1) {
                        rankTableTitle = rankTableTitle + " ";
                    }
                }

                break;
            }

            // Each music option sets musicTrack, moves the mark in the options menu, replays music
            // for the current screen and saves the choice.
            case 66:
                musicTrack = 0;
                markMusicTrack(currentItem);
                playMusic(currentScreen);
                saveFramework();
                break;

            case 67:
                musicTrack = 1;
                markMusicTrack(currentItem);
                playMusic(currentScreen);
                saveFramework();
                break;

            case 68:
                musicTrack = 2;
                markMusicTrack(currentItem);
                playMusic(currentScreen);
                saveFramework();
                break;

            case 69:
                musicTrack = 3;
                markMusicTrack(currentItem);
                playMusic(currentScreen);
                saveFramework();
                break;

            case 70:
                musicTrack = 4;
                markMusicTrack(currentItem);
                playMusic(currentScreen);
                saveFramework();
                break;

            case 71:
                musicTrack = 5;
                markMusicTrack(currentItem);
                playMusic(currentScreen);
                saveFramework();
                break;

            case 82:
            case 85:
                Progress.finish(1);
                break;

            case 83:
            case 86:
                Progress.finish(2);
                break;

            // Resets the profile and match progress, then saves at once.
            case 84:
                GameResources.getAvatarData(gameData).resetProfile();
                Progress.reset();
                saveFramework();
                break;

            // Queues row 4 for screen 25 before going back.
            case 95:
            case 97:
                pendingSelect = 4;
                navigator.requestBack();
                break;

            default:
                break;
        }

        switch (command) {
            case -261:
                AppState.instance.exitRequested = true;
                return;

            // These commands only switch the navigator's page mode; the numbers pass through
            // unchanged.
            case -260:
            case -259:
            case -258:
            case -257:
            case -256:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 23:
            case 92:
            case 101:
                navigator.setPageMode(command);
                break;

            // Commands 99 and 100 read the volume from value slot 1 and the others from slot 2,
            // matching where fillItems stores the volume on each screen. A sample then plays with
            // second argument 1, where music uses -1.
            case 21:
            case 22:
            case 90:
            case 91:
            case 99:
            case 100: {
                int index = -1;

                if (command == 99 || command == 100) {
                    index = 1;
                } else if (command == 21 || command == 22) {
                    index = 2;
                } else if (command == 90 || command == 91) {
                    index = 2;
                }

                GameResources.setVolume(currentItem.values[index]);
                GameResources.startPlayer(524288, 1);
                return;
            }

            case 102:
                languageIndex = languageOptionsMenu.selectedIndex;

                // The strings are reloaded only when the language actually differs from the
                // current one.
                if (languageIndex != GameResources.getLocaleIndex()) {
                    host.setLanguage(languageIndex);
                    saveSettings();
                    GameResources.clearTexts(gameData);
                    GameResources.clearStrings();
                    Avatar.reloadNames();
                    return;
                }

                break;

            case 103:
                // Clears the saved progress record, resets part of gameData and the navigator, and
                // restarts the host.
                GameResources.saveRecord("FRAMEWORKDATA", null, 0);
                GameResources.resetPartial(gameData);
                navigator.resetState();
                host.restart();
                return;

            // Turning sound on restores volume 3 only if it was 0, as setSoundOn shows.
            case 104:
                setSoundOn(true);
                smallFont = null;
                return;

            case 105:
                setSoundOn(false);
                smallFont = null;
                return;

            // The first-run picker always applies the choice, even when it equals the current
            // locale, and then drops its menu reference.
            case 106:
                languageIndex = languageMenu.selectedIndex;
                host.setLanguage(languageIndex);
                GameResources.clearTexts(gameData);
                GameResources.clearStrings();
                Avatar.reloadNames();
                saveSettings();
                languageMenu = null;
                return;

            default:
                break;
        }
    }

    /**
     * Maps a shop tab index to an item slot. The order must match the tab construction in
     * fillItems case 13: tab 1 is slot 1 or 3 and tab 2 is slot 0 or 2, depending on whether the
     * team is 0.
     */
    private int mapSlot(int tab) {
        switch (tab) {
            case 0:
                return 5;

            case 1:
                if (GameResources.getAvatarData(gameData).getTeam() == 0) {
                    return 1;
                }

                return 3;

            case 2:
                if (GameResources.getAvatarData(gameData).getTeam() == 0) {
                    return 0;
                }

                return 2;

            case 3:
                return 4;

            case 4:
                return 8;

            default:
                return 6;
        }
    }

    /**
     * Supplies screen text. Four text ids get a one-time suffix; otherwise certain screens
     * substitute dynamic text, and everything else falls back to the resource string.
     */
    public final String label(int screen, int textId, int part) {
        if (textId != 2228236 && textId != 327682 && textId != 851968 && textId != 851970) {
            switch (screen) {
                case 26:
                    if (part == 0) {
                        return scene.getMessage();
                    }

                    if (part == 7) {
                        return null;
                    }

                    break;

                case 30:
                case 31:
                    if (textId == 393228) {
                        return GameResources.fillPlaceholders(GameResources.readString(textId), new String[] { Integer.toString(score) });
                    }

                    break;

                case 42:
                    if (textId == 524291) {
                        return board.getOpponent().getName();
                    }

                    break;

                case 46:
                case 47:
                    if (part == 0) {
                        return Progress.getSummary();
                    }

                    if (textId == 1966083) {
                        return board.getOpponent().getName();
                    }

                    break;

                // Screen 50 picks the singular text when the count is 1 and the plural one
                // otherwise. A count of 3 gives the base text, a space and the plural text filled
                // with "3".
                case 50:
                    if (part == 0) {
                        int count = Progress.getCount();
                        String before = GameResources.readString(textId);
                        int countTextId;

                        if (count == 1) {
                            countTextId = 2031618;
                        } else {
                            countTextId = 2031617;
                        }

                        return before + " " + GameResources.fillPlaceholders(GameResources.readString(countTextId), new String[] { Integer.toString(count) });
                    }

                    // Part 1 is blanked when there are no details; otherwise the normal string is
                    // used.
                    if (part == 1) {
                        if (!Progress.hasDetails()) {
                            return "";
                        }

                        break;
                    }

                    if (textId == 1966089) {
                        return board.getOpponent().getName();
                    }

                    break;

                case 86:
                    if (textId == 2621441) {
                        return GameResources.fillPlaceholders(GameResources.readString(textId), new String[] { "24" });
                    }

                    break;

                case 87:
                    if (textId == 2621441) {
                        return GameResources.fillPlaceholders(GameResources.readString(textId), new String[] { "12" });
                    }

                    break;

                default:
                    break;
            }

            switch (screen) {
                // Touch input swaps the part-0 text on screen 1 for text 1572885.
                case 1:
                    if (part == 0 && touchMode) {
                        textId = 1572885;
                    }

                    break;

                default:
                    break;
            }

            return GameResources.readString(textId);
        }

        // The four special ids append a label suffix: getLabel(1) on the very first call,
        // getLabel(0) afterwards.
        StringBuffer buffer = new StringBuffer().append(GameResources.readString(textId));
        String suffix;

        if (nameLoaded) {
            suffix = GameResources.getLabel(0);
        } else {
            nameLoaded = true;
            suffix = GameResources.getLabel(1);
        }

        return buffer.append(suffix).toString();
    }

    /**
     * Fills menus in phases. Phase 1 builds contents once, phase 2 refreshes volume, status text
     * and the hot-link entry, and phase 3 scrolls the message list on screen 75 to its end.
     */
    public final void fillItems(int screen, Menu menu, int phase) {
        // The returned height is discarded.
        GameResources.getScreenHeight();

        if (phase == 0) {
            return;
        }

        if (phase == 1) {
            switch (screen) {
                // Seeds the value slots with the player's team and style, which commands 27 and 28
                // read back.
                case 10: {
                    Avatar player = GameResources.getAvatarData(gameData);
                    menu.values[0] = player.getTeam();
                    menu.values[1] = player.getStyle();
                    break;
                }

                case 13:
                    // one tab per item slot
                    for (int i = 0; i < 6; i++) {
                        // Each tab row lists its slot's items with the price (column 0) as the
                        // sub-value and the name from text id column 3. Excluded items leave their
                        // index empty.
                        Menu row = new Menu();
                        row.init(0, 20, 0);
                        row.setLayout(23);
                        Avatar player = GameResources.getAvatarData(gameData);
                        String title;
                        Style icon;
                        int slot;

                        if (i == 0) {
                            title = GameResources.readString(1179650);
                            icon = iconStyles[0];
                            slot = 5;
                        } else if (i == 1) {
                            title = GameResources.readString(1179651);
                            icon = iconStyles[1];

                            if (player.getTeam() == 0) {
                                slot = 1;
                            } else {
                                slot = 3;
                            }
                        } else if (i == 2) {
                            title = GameResources.readString(1179652);
                            icon = iconStyles[2];

                            if (player.getTeam() == 0) {
                                slot = 0;
                            } else {
                                slot = 2;
                            }
                        } else if (i == 3) {
                            title = GameResources.readString(1179653);
                            icon = iconStyles[3];
                            slot = 4;
                        } else if (i == 4) {
                            title = GameResources.readString(1179654);
                            icon = iconStyles[4];
                            slot = 8;
                        } else {
                            title = GameResources.readString(1245184);
                            slot = 6;
                            icon = iconStyles[5];
                        }

                        // The slot-4 tab appends slot 7 starting at index items[4].length, and the
                        // same offset is undone in handleCommand and drawOverlay.
                        if (slot == 4) {
                            for (int j = 0; j < ItemTable.items[slot].length; j++) {
                                if (!isExcluded(slot, j)) {
                                    row.setRow(j, GameResources.readString(ItemTable.items[slot][j][3]), null, new String[] { "" + ItemTable.items[slot][j][0], null, null, null, null, null, null }, rootStyle.derive(), 1);
                                }
                            }

                            slot = 7;
                            title = GameResources.readString(1179653);

                            for (int j = 0; j < ItemTable.items[7].length; j++) {
                                if (!isExcluded(7, j)) {
                                    row.setRow(j + ItemTable.items[4].length, GameResources.readString(ItemTable.items[7][j][3]), null, new String[] { "" + ItemTable.items[7][j][0], null, null, null, null, null, null, null }, rootStyle.derive(), 1);
                                }
                            }
                        } else {
                            for (int j = 0; j < ItemTable.items[slot].length; j++) {
                                if (!isExcluded(slot, j)) {
                                    row.setRow(j, GameResources.readString(ItemTable.items[slot][j][3]), null, new String[] { "" + ItemTable.items[slot][j][0], null, null, null, null, null, null, null }, rootStyle.derive(), 1);
                                }
                            }
                        }

                        // Passing slot 7 here makes updateItemStates refresh both parts of the
                        // combined tab.
                        updateItemStates(row, slot);
                        menu.setChild(i, row, icon);
                        menu.setTitle("", (Image) null, 0);

                        // Labels are allocated on the first titled tab, sized to the menu's count.
                        if (menu.labels == null && title != null) {
                            menu.labels = new String[menu.count];
                            menu.subLabels = new String[menu.count][];
                        }

                        if (title != null) {
                            menu.labels[i] = title;
                        }
                    }

                    break;

                case 23:
                    fillEntries(menu);
                    break;

                case 27:
                    if (newAchievements != null) {
                        fillNewAchievements(menu);
                    }

                    break;

                case 43:
                    fillAchievements(menu, false);
                    break;

                case 51:
                    menu.setEntry(0, 1, GameResources.buildRankText(gameData, rankTableIndex), (Style) null, -1);
                    break;

                case 52:
                    menu.setText(GameResources.getAvatarData(gameData).getStatusText());
                    break;

                case 59:
                    menu.setText(GameResources.getAvatarData(gameData).getName());
                    break;

                case 68:
                    fillSavedEntries(menu);
                    break;

                case 69:
                    fillAchievements(menu, true);
                    break;

                case 75:
                    fillMessages(menu);
                    break;

                default:
                    break;
            }

            switch (screen) {
                case 5:
                    menu.setFonts(null, smallFont, smallFont);
                    return;

                case 6:
                    languageMenu = menu;
                    menu.setFonts(null, smallFont, smallFont);
                    return;

                case 7:
                    languageOptionsMenu = menu;
                    break;

                default:
                    break;
            }

            return;
        }

        if (phase == 2) {
            int volume = GameResources.getVolume();

            switch (screen) {
                case 22:
                    menu.setText(GameResources.getAvatarData(gameData).getStatusText());
                    break;

                case 38:
                    menu.values[2] = volume;
                    break;

                case 40: {
                    // Entry 10 appears only when there is hot-link text or the last link exists.
                    if (!GameResources.hasTexts() && !lastLinkPresent) {
                        break;
                    }

                    String text;
                    int action;

                    // With texts the entry opens hotLink through command 16 and gets soft key 45.
                    // Otherwise it uses command 15, which picks the last link.
                    if (GameResources.hasTexts()) {
                        hotLink = GameResources.getHotLink();
                        text = GameResources.getHotLabel();
                        action = 16;
                        GameResources.setSoftKeyLabel(45, GameResources.getHotCode());
                        menu.setAction(10, 45);
                    } else {
                        text = GameResources.readString(262161);
                        action = 15;
                    }

                    menu.setEntry(10, 0, text, new Style(Style.load(new int[] { 2097176, 2097156, -1 }, true), true), action);
                    menu.setBounds(0, 0, GameResources.getCanvasWidth(), GameResources.getScreenHeight());
                    layoutRow(screen, menu);
                    break;
                }

                case 44:
                    markMusicTrack(menu);
                    break;

                case 45:
                    menu.values[2] = volume;
                    break;

                default:
                    break;
            }

            switch (screen) {
                case 2:
                    menu.values[1] = volume;
                    break;

                default:
                    break;
            }

            return;
        }

        if (phase == 3 && screen == 75) {
            // Scrolls to the bottom, so the newest message is visible. Content height 300 with
            // view height 200 gives scrollY 100.
            if (menu.isScrollable()) {
                menu.scrollY = menu.contentHeight - menu.viewHeight;
            }
        }
    }

    /**
     * Hides the language screens 6 and 7 when only one locale exists, and hides screen 6 once a
     * language is chosen.
     */
    public final boolean isVisible(int id) {
        if (id == 6 || id == 7) {
            if (id == 6 && languageIndex != -1) {
                return false;
            }

            if (GameResources.getLocaleData().length == 1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Tells the framework which groups stay loaded while another is active: group 0 keeps group 1,
     * and group 4 keeps any menu group.
     */
    public final boolean keepsGroup(int group, int otherGroup) {
        if (group == 0) {
            return otherGroup == 1;
        }

        if (group == 4) {
            return isMenuGroup(otherGroup);
        }

        return false;
    }

    /**
     * Menu groups: whether a group is one of the listed menu groups, used by keepsGroup and
     * drawLoading.
     */
    private static boolean isMenuGroup(int group) {
        switch (group) {
            case 8:
            case 23:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 18:
            case 19:
            case 17:
            case 20:
            case 22:
            case 24:
            case 25:
            case 26:
                return true;
        }

        return false;
    }

    /**
     * Number of loadStep calls for each group; groups not listed load in zero steps.
     */
    public final int loadStepCount(int group) {
        switch (group) {
            case 2:
            case 9:
                return 4;

            case 4:
                return 10;

            case 7:
                return 26;

            case 8:
            case 23:
                return 100;

            default:
                return 0;
        }
    }

    /**
     * Performs one step of group loading. The board receives every step of group 4 and step 1 of
     * groups 8 and 23, and this class builds its own assets at the listed steps.
     */
    public final void loadStep(int group, int step) {

        switch (group) {
            case 4:
                if (step == 0) {
                    board.setAsset(GameResources.loadResource(983040), 0);
                } else if (step == 1) {
                    // All shop, goal and arrow styles come from this step, so screens 13, 14, 70
                    // and 71 need group 4 loaded first.
                    iconStyles = new Style[10];
                    iconStyles[0] = new Style(Style.load(new int[] { 4521998, 4456449 }, false), true);
                    iconStyles[1] = new Style(Style.load(new int[] { 4390926, 4390940 }, false), true);
                    iconStyles[2] = new Style(Style.load(new int[] { 4390929, 4456451 }, false), true);
                    iconStyles[3] = new Style(Style.load(new int[] { 4521984, 4390933 }, false), true);
                    iconStyles[4] = new Style(Style.load(new int[] { 4456448, 4456455 }, false), true);
                    iconStyles[5] = new Style(Style.load(new int[] { 4456475, 4521993 }, false), true);
                    iconStyles[6] = new Style(Style.load(new int[] { 4456476, 4521985 }, false), true);
                    iconStyles[7] = new Style(Style.load(new int[] { 4456470, 4456465 }, false), true);
                    styleTable = Style.load(new int[] { 4784128, 4456472, 4456466, 4456477, 4587534, 4587537, 4587536 }, false);
                    rootStyle = new Style(styleTable, true);
                    achievementLeftArrow = new Style(Style.load(new int[] { 4784130, 4784131 }, false), true);
                    achievementRightArrow = new Style(Style.load(new int[] { 4784132, 4784133 }, false), true);
                    leftArrow = new Style(Style.load(new int[] { 4390937, 4587539 }, false), true);
                    rightArrow = new Style(Style.load(new int[] { 4456461, 4587538 }, false), true);
                }

                board.loadStage(group, step);
                break;

            case 8:
            case 23:
                if (step == 1) {
                    board.loadStage(group, step);
                }

                break;

            default:
                break;
        }

        switch (group) {
            case 2:
                // Step 0 records whether a save exists, and step 1 opens the scene only when it
                // does.
                if (step == 0) {
                    hasSave = scene.query(2);
                    return;
                }

                if (step == 1) {
                    if (hasSave) {
                        scene.open();
                        return;
                    }

                    break;
                }

                if (step == 3) {
                    return;
                }

                break;

            case 7:
                if (step == 0) {
                    // Splash image for screen 88.
                    splashImage = Style.loadImage(4390914, 0, 65536);
                    return;
                }

                if (step == 1) {
                    // The dialog image is loaded only once until onLeave for group 7 clears it.
                    if (dialogImage == null) {
                        dialogImage = GameResources.getImage(131072);
                    }

                    if (linked) {
                        Panel.setFonts(fonts);
                    }
                }

                break;

            default:
                break;
        }
    }

    /**
     * Releases group assets. Group 4 drops the board data and the style table, and group 7 drops
     * the splash and dialog images.
     */
    public final void onLeave(int group) {
        switch (group) {
            case 4:
                board.unload();
                tutorialShown = false;
                styleTable = null;
                // The style table is released along with the board when group 4 is left.
                // loadStep rebuilds it on the next load.
                rootStyle.release();
                rootStyle = null;
                break;

            default:
                break;
        }

        switch (group) {
            case 7:
                splashImage = null;
                dialogImage = null;
                break;

            default:
                break;
        }
    }

    /**
     * Screens listed here report key mode 3 to the framework; every other screen reports 0.
     */
    public final int keyMode(int screen) {
        switch (screen) {
            case 90:
            case 93:
            case 103:
            case 107:
            case 112:
            case 113:
            case 65538:
            case 65539:
            case 65542:
            case 65543:
                return 3;

            default:
                return 0;
        }
    }

    /**
     * Screens listed here report 0 to the framework, and every other screen reports 75.
     */
    public final int keyAlign(int screen) {
        switch (screen) {
            case 6:
            case 91:
            case 65543:
            case 113:
            case 65542:
            case 112:
            case 94:
            case 5:
            case 88:
            case 89:
            case 80:
            case 107:
                return 0;

            default:
                return 75;
        }
    }

    /**
     * Called when loading starts and ends. On start it may stop the music and, for group 4, builds
     * the hint panel that drawProgress shows. On end it drops the panel and refreshes the app.
     */
    public final void onLoading(int screen, int group, boolean loading) {
        if (loading) {
            // These screens keep the current music. Every other screen stops it and forgets the
            // last track, so the next playMusic restarts it.
            if (screen != 43 && screen != 69 && screen != 42 && screen != 50 && screen != 46 && screen != 47 && screen != 53 && screen != 19 && screen != 60
                    && screen != 23 && screen != 51 && screen != 24 && screen != 11 && screen != 85) {
                GameResources.stopPlayer();
                lastMusicId = -1;
            }

            if (group == 4) {
                int w = GameResources.getCanvasWidth();
                int h = GameResources.getScreenHeight();
                // The panel may use seven eighths of the height below a 16-px top margin. At 320
                // px that is 266 px.
                int maxHeight = (h - 16) * 7 / 8;
                hintRow = new Menu();
                hintRow.init(1, 2, Graphics.HCENTER | Graphics.VCENTER);
                hintRow.setLayout(18);
                int[] nextUnlock = null;

                // An item to advertise exists only when the game data is complete and the player
                // has a next unlock.
                if (GameResources.isComplete(gameData)) {
                    nextUnlock = GameResources.getAvatarData(gameData).getNextUnlock();
                }

                int banner = Utils.nextRandom(bannerIds.length + 1);
                String line;

                // A random value below the banner count shows an icon and that banner. Otherwise
                // the panel shows the next unlockable item's name and price without the icon.
                if (nextUnlock != null) {
                    if (banner < bannerIds.length) {
                        hintRow.setEntry(0, 1, null, new Image[] { GameResources.getImage(1441792), null, null }, -1);
                        line = GameResources.readString(bannerIds[banner]);
                    } else {
                        hintRow.hideEntry(0);
                        String format = GameResources.readString(1114112);
                        String itemName = GameResources.readString(ItemTable.items[nextUnlock[0]][nextUnlock[1]][3]);
                        int price = ItemTable.items[nextUnlock[0]][nextUnlock[1]][0];
                        line = GameResources.fillPlaceholders(format, new String[] { itemName, Integer.toString(price) });
                    }
                } else {
                    hintRow.setEntry(0, 1, null, new Image[] { GameResources.getImage(1441792), null, null }, -1);

                    if (linked) {
                        line = GameResources.readString(1048579);
                    } else {
                        line = GameResources.readString(1048580);
                    }
                }

                hintRow.setEntry(1, 1, line, (Style) null, -1);
                int width = w - 24;
                int height;

                // When the panel is too tall, the icon is dropped and the panel measured again.
                if ((height = hintRow.measure(width, h)) > maxHeight) {
                    hintRow.hideEntry(0);
                    height = hintRow.measure(width, h);
                }

                // Centres the panel within maxHeight with at least 16 px on top. maxHeight 266 and
                // height 100 give y 83.
                int y = Math.max(maxHeight - height >> 1, 16);
                hintRow.setBounds(12, y, width, height);
                return;
            }
        } else {
            // Ending any load drops the panel, so drawProgress mode 1 only works during a group-4
            // load.
            if (hintRow != null) {
                hintRow = null;
            }

            AppState.instance.refresh();
        }
    }

    /**
     * Soft key 1 on link screens loads link pages. Screens 65538 and 65539 copy every link into
     * the MenuLoader menu, while 107 shows only pickedLink. Without the more-games features these
     * cases fall through to opening the scene.
     */
    public final void onSoftKey(int screen, int id) {
        switch (screen) {
            case 65538:
            case 65539:
                if (moreGamesEnabled) {
                    if (id == 1) {
                        String[] links = MenuLoader.loadLinks();
                        int[] nameIds = MenuLoader.loadTable(1);
                        int[] nameImages = MenuLoader.loadTable(3);
                        int[] descIds = MenuLoader.loadTable(0);
                        int[] descImages = MenuLoader.loadTable(2);
                        // The tables are copied into fresh arrays sized by the link list before
                        // MenuLoader.initMenu receives them.
                        String[] linkCopy = new String[links.length];
                        int[] nameIdCopy = new int[linkCopy.length];
                        int[] nameImageCopy = new int[linkCopy.length];
                        int[] descIdCopy = new int[linkCopy.length];
                        int[] descImageCopy = new int[linkCopy.length];

                        for (int i = 0; i < linkCopy.length; i++) {
                            linkCopy[i] = links[i];
                            nameIdCopy[i] = nameIds[i];
                            nameImageCopy[i] = nameImages[i];
                            descIdCopy[i] = descIds[i];
                            descImageCopy[i] = descImages[i];
                        }

                        MenuLoader.initMenu(nameIdCopy, nameImageCopy, descIdCopy, descImageCopy, linkCopy, 34, 5);
                        return;
                    }

                    break;
                }

                // fall through
            case 107:
                if (moreGamesEnabled) {
                    if (id == 1) {
                        // Shows only the level picked from the menu. pickedLink must already be
                        // set by handleCommand.
                        String[] links = { MenuLoader.loadLinks()[pickedLink] };
                        int nameId = MenuLoader.loadTable(1)[pickedLink];
                        int nameImage = MenuLoader.loadTable(3)[pickedLink];
                        int descId = MenuLoader.loadTable(0)[pickedLink];
                        int descImage = MenuLoader.loadTable(2)[pickedLink];
                        MenuLoader.initMenu(new int[] { nameId }, new int[] { nameImage }, new int[] { descId }, new int[] { descImage }, links, 34, 5);
                        return;
                    }

                    break;
                }

                // fall through
            case 90:
            case 93:
            case 103:
                if (id == 1) {
                    scene.query(4);
                    scene.open();
                }

                break;

            default:
                break;
        }
    }

    /**
     * Undoes screen state on close: clears the rank title of screen 51 and restores the Utils
     * table size to 256 after board screens 106 and 109.
     */
    public final void onScreenClosed(int id) {
        switch (id) {
            case 51:
                rankTableTitle = null;
                return;

            case 106:
            case 109:
                Utils.setTableSize(256);
                break;

            default:
                break;
        }
    }

    /**
     * On restores volume 3 only when muted, so an existing level is kept. Off sets 0.
     */
    private static void setSoundOn(boolean value) {
        int volume = GameResources.getVolume();

        if (value) {
            if (volume == 0) {
                volume = 3;
            }
        } else {
            volume = 0;
        }

        GameResources.setVolume(volume);
    }

    /**
     * Chooses a track for the screen. Menu screens use the menu track, game screens follow
     * musicTrack, and board screens 106 and 109 use a fixed track. Screens 124, 126, 133 and 139
     * leave the music as it is.
     */
    private void playMusic(int screen) {
        if (screen == 126 || screen == 124 || screen == 133 || screen == 139) {
            return;
        }

        int track;

        switch (screen) {
            case 0:
            case 1:
            case 3:
            case 9:
            case 26:
            case 28:
            case 29:
            case 32:
            case 33:
            case 34:
            case 35:
            case 40:
            case 55:
            case 56:
            case 57:
            case 78:
            case 79:
            case 80:
                // After a link was opened from one of these pages, linkOpenedScreen holds that page's
                // key. The next screen then stops the music once and clears the flag, instead of
                // starting the menu track.
                if (linkOpenedScreen != 65539 && linkOpenedScreen != 107 && linkOpenedScreen != 103) {
                    track = 458752;
                    break;
                }

                linkOpenedScreen = -1;
                // fall through
            default:
                track = -1;
                break;

            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 39:
            case 42:
            case 43:
            case 44:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 53:
            case 54:
            case 60:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 74:
            case 75:
            case 76:
            case 77:
            case 83:
            case 85:
            case 96:
            case 108:
            case 121:
            case 122:
            case 123:
                // The musicTrack value selects the track. A value of 5 has no track and
                // stops the music.
                if (musicTrack == 0) {
                    // musicTrack 2 on screen 96, for example, gives track 1179648.
                    track = 1048576;
                } else if (musicTrack == 1) {
                    track = 1114112;
                } else if (musicTrack == 2) {
                    track = 1179648;
                } else if (musicTrack == 3) {
                    track = 1245184;
                } else if (musicTrack == 4) {
                    track = 1310720;
                } else {
                    track = -1;
                }

                break;

            case 106:
            case 109:
                track = 1245184;
                break;
        }

        // The same track is not restarted when it is already playing. A track of -1 always stops
        // playback.
        if (track == -1) {
            GameResources.stopPlayer();
        } else if (track != lastMusicId) {
            GameResources.startPlayer(track, -1);
        }

        // Recording -1 after a stop makes the next real track start fresh.
        lastMusicId = track;
    }

    /**
     * Writes the progress record. Trial mode after unlocking skips saving, so test changes are not
     * stored. An IOException leaves the previous record in place.
     */
    public final void saveFramework() {
        if (trialMode && unlocked) {
            return;
        }

        try {
            ByteArrayOutputStream rms_raw = new ByteArrayOutputStream();
            DataOutputStream rms = new DataOutputStream(rms_raw);
            // This write order (musicTrack, board, game data) must match the read order in the
            // constructor.
            rms.writeInt(musicTrack);
            board.save(rms);
            GameResources.writeState(gameData, rms);
            rms.close();
            GameResources.saveRecord("FRAMEWORKDATA", rms_raw.toByteArray(), 1);
        } catch (IOException ex) {
        }
    }

    /**
     * Three bytes: language, volume and a third byte left at 0. The constructor reads only the
     * first two.
     */
    public final void saveSettings() {
        byte[] buf = new byte[3];
        buf[0] = (byte) languageIndex;
        buf[1] = (byte) GameResources.getVolume();
        GameResources.saveRecord("settings", buf, 1);
    }

    /**
     * Makes the next updateScreen call return 0 once.
     */
    public final void skipNext() {
        skipPending = true;
    }

    /**
     * Decides whether a menu entry is shown. addListItem, addDoubleItem and addValueItem skip
     * entries for which it returns false. Unlisted screens and indices are shown.
     */
    private boolean isAvailable(int screen, int index) {
        switch (screen) {
            case 9:
            case 40:
                // Entries 5 to 9 belong to the level features and are hidden without moreGamesEnabled.
                // Entries 6 to 8 need one, two and three playable levels.
                if (!moreGamesEnabled && (index == 5 || index == 6 || index == 7 || index == 8 || index == 9)) {
                    return false;
                }

                // Entry 5 is never shown on screens 9 and 40.
                if (index == 5) {
                    return false;
                }

                if (index == 6) {
                    if (countPickableLinks() < 1) {
                        return false;
                    }

                    break;
                }

                if (index == 7) {
                    if (countPickableLinks() < 2) {
                        return false;
                    }

                    break;
                }

                if (index == 8) {
                    if (countPickableLinks() < 3) {
                        return false;
                    }

                    break;
                }

                // Entry 9 on screen 9 is the last-link entry, offered only when no hot-link text
                // exists.
                if (screen == 9 && index == 9) {
                    return lastLinkPresent && !GameResources.hasTexts();
                }

                if (screen == 40 && index == 9) {
                    return false;
                }

                // Also refreshes hotLink, so command 16 opens the current link.
                if (index == 10) {
                    hotLink = GameResources.getHotLink();
                    return GameResources.hasTexts();
                }

                break;

            case 16:
                if (index == 1) {
                    return linked;
                }

                if (index == 4) {
                    return false;
                }

                break;

            case 25:
                if (index == 3 || index == 2) {
                    return linked;
                }

                if (index == 6) {
                    return false;
                }

                if (index == 8) {
                    return true;
                }

                break;

            case 26:
                // Entry 0 on screen 26 appears only when the scene has a message.
                if (index == 3) {
                    return false;
                }

                if (index == 0) {
                    return scene.getMessage() != null;
                }

                if (index == 7) {
                    return false;
                }

                break;

            case 38:
            case 45:
                if (index == 1) {
                    return false;
                }

                if (index == 2) {
                    return true;
                }

                if (index == 3) {
                    return false;
                }

                break;

            case 79:
                if (index == 1 || index == 4) {
                    return false;
                }

                if (index == 2 || index == 3) {
                    return linked;
                }

                break;

            default:
                break;
        }

        switch (screen) {
            case 2:
                if (index == 0) {
                    return false;
                }

                if (index == 1) {
                    return true;
                }

                if (index == 2) {
                    return false;
                }

                if (index == 3) {
                    // The language entry appears only with more than one locale.
                    return GameResources.getLocaleData().length > 1;
                }

                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Builds a menu's entries for screens that need live data; other screens go to
     * navigator.buildPage with the given count.
     */
    public final void setOption(int screen, Menu menu, int id, int count, int anchor) {
        switch (screen) {
            case 5:
                menu.init(id, count, anchor);
                return;

            case 6:
            case 7: {
                String[][] locales = GameResources.getLocaleData();

                if (screen == 6) {
                    menu.init(id, locales.length, anchor);
                } else {
                    // Clearing the cache lets buildPage construct the page anew.
                    menu.cache = null;
                    navigator.buildPage(screen, menu, id, locales.length, anchor);
                }

                // Screen 6 entries send command 106 (the first-run picker) and screen 7 entries
                // send 102 (the options picker).
                int action = screen == 6 ? 106 : 102;

                for (int n = 0; n < locales.length; n++) {
                    menu.setEntry(n, 0, locales[n][0], (Image[]) null, action);
                }

                break;
            }

            case 11:
            case 74:
            case 85: {
                Vector list;

                // Screen 74 lists roster notices, and screens 11 and 85 list profile notices. The
                // list alternates a name and a boxed status.
                if (screen != 11 && screen != 85) {
                    list = GameResources.getRosterNotices(gameData);
                } else {
                    list = GameResources.getProfileNotices(gameData);
                }

                // An empty roster shows one blank entry instead of an empty menu.
                if (screen != 11 && screen != 85 && list.size() == 0) {
                    menu.init(id, 1, anchor);
                    menu.setEntry(0, 1, "", (Style) null, -1);
                    return;
                }

                Style onlineStyle = new Style(Style.load(new int[] { 5373963, -1, -1 }, false), true);
                Style offlineStyle = new Style(Style.load(new int[] { 5373962, -1, -1 }, false), true);
                Style accountStyle = new Style(Style.load(new int[] { 4587535, -1, -1 }, false), true);
                // Half the list length plus one header entry. Six elements give three names and
                // four entries.
                menu.init(id, (list.size() >> 1) + 1, anchor);
                String label = GameResources.getHotLabel();

                if (screen == 85) {
                    hotLink = GameResources.getHotLink();
                    String user;

                    if ((user = GameResources.getHotCode()) != null && !user.equals("")) {
                        GameResources.setSoftKeyLabel(45, GameResources.getHotCode());
                    }

                    menu.setEntry(0, 10, label, accountStyle, -1);
                } else if (screen == 11) {
                    menu.setEntry(0, 1, GameResources.getHotLabel(), accountStyle, -1);
                }

                if (list.size() != 0) {
                    for (int n = 0; n < list.size() >> 1; n++) {
                        // Status 0 gets the offline style, 1 the online style, and any other value
                        // no style.
                        int status = ((Integer) list.elementAt((n << 1) + 1)).intValue();
                        Style style = null;

                        if (status == 0) {
                            style = offlineStyle;
                        } else if (status == 1) {
                            style = onlineStyle;
                        }

                        menu.setEntry(n + 1, 1, (String) list.elementAt(n << 1), style, -1);
                    }
                }

                break;
            }

            case 13:
                menu.init(id, 6, anchor);
                return;

            case 14:
            case 70:
            case 71: {
                int goals = GameResources.getAvatarData(gameData).getGoalCount();
                // One entry per goal plus one, each split into a 25/75 column pair with a done or
                // open mark from styleTable.
                menu.init(1, goals + 1, Graphics.HCENTER | Graphics.VCENTER);
                menu.setLayout(16);

                for (int n = 0; n < goals; n++) {
                    boolean done = GameResources.getAvatarData(gameData).isGoalDone(n);
                    String text = GameResources.getAvatarData(gameData).getGoalText(n);
                    Style mark;

                    if (done) {
                        mark = new Style(styleTable[5], true);
                    } else {
                        mark = new Style(styleTable[4], true);
                    }

                    menu.setColumns(n, new int[] { 25, 75 }, new int[] { Graphics.HCENTER | Graphics.VCENTER, Graphics.HCENTER | Graphics.VCENTER }, new String[] { "", "" + text }, new Style[] { mark, null });
                }

                menu.setTitle(GameResources.readString(524303), new Style(styleTable[6], true), 0);
                return;
            }

            case 23:
                menu.init(id, GameResources.getDescriptions(gameData).length, anchor);
                return;

            case 27:
                // The page count follows the list of unseen achievements instead of the
                // framework's count.
                if (newAchievements != null) {
                    count = newAchievements.size();
                }

                menu.cache = null;
                navigator.buildPage(screen, menu, id, count, anchor);
                return;

            case 43:
                // At least one page, so the empty-list message in fillAchievements has a slot.
                menu.init(id, Math.max(1, board.getOpponent().getAchievements().size()), anchor);
                return;

            case 51:
                menu.init(id, 1, anchor);
                return;

            case 68:
                menu.init(id, GameResources.copyVisitedParties(gameData).length, anchor);
                return;

            case 69:
                menu.init(id, Math.max(1, GameResources.getAvatarData(gameData).getAchievements().size()), anchor);
                return;

            case 75:
                // Sixteen slots, which caps how many messages fillMessages shows.
                menu.init(id, 16, anchor);
                return;

            case 77: {
                // Builds a single help text for levels 0 to 4 from fixed parts plus linked-only
                // parts. Any other level gives an empty entry.
                int level = GameResources.getAvatarData(gameData).getLevel();
                String label = "";

                switch (level) {
                    case 0:
                        label = label + GameResources.fillPlaceholders(GameResources.readString(1245185), new String[] { GameResources.readString(2621444), GameResources.readString(2621444) });

                        if (linked) {
                            label = label + GameResources.readString(1245186);
                        }

                        break;

                    case 1:
                        label = label + GameResources.readString(1245187);
                        label = label + GameResources.readString(1310720);

                        if (linked) {
                            label = label + GameResources.readString(1310721);
                        }

                        break;

                    case 2:
                        label = label + GameResources.fillPlaceholders(GameResources.readString(1310722), new String[] { GameResources.readString(2621444) });
                        label = label + GameResources.readString(1310723);

                        if (linked) {
                            label = label + GameResources.readString(1376256);
                        }

                        break;

                    case 3:
                        label = label + GameResources.readString(1376257);

                        if (linked) {
                            label = label + GameResources.readString(1376258);
                        }

                        label = label + GameResources.readString(1376259);

                        if (linked) {
                            label = label + GameResources.readString(1376260);
                        }

                        break;

                    case 4:
                        label = label + GameResources.readString(1441792);

                        if (linked) {
                            label = label + GameResources.readString(1441793);
                        }

                        label = label + GameResources.readString(1441794);

                        if (linked) {
                            label = label + GameResources.readString(1441795);
                        }

                        break;

                    default:
                        break;
                }

                menu.init(id, 1, anchor);
                menu.setEntry(0, 1, label, (Style) null, -1);
                return;
            }

            default:
                menu.cache = null;
                navigator.buildPage(screen, menu, id, count, anchor);
                break;
        }
    }

    /**
     * Screen 51 replaces the title text with rankTableTitle from command 63.
     */
    public final void setPage(int screen, Menu menu, String s, Style style, int anchor) {
        if (screen == 51) {
            s = rankTableTitle;
        }

        ShuffleScreen.addLabelStatic(menu, s, style, anchor);
    }

    public final void setPage(int screen, Menu menu, String s, Image image, int anchor) {
        if (screen == 51) {
            s = rankTableTitle;
        } else if (screen == 14 || screen == 71 || screen == 70) {
            // Shows the level one-based, so level 0 prints as 1.
            s = GameResources.fillPlaceholders(s, new String[] { Integer.toString(GameResources.getAvatarData(gameData).getLevel() + 1) });
        }

        ShuffleScreen.addImageStatic(menu, s, image, anchor);
    }

    public final void setMenuSoftKey(Menu menu, int value, int index) {
        menu.softKeys[index] = value;
    }

    /**
     * Adjusts an entry's text or style for the screen, then adds it only if isAvailable allows.
     */
    public final void addListItem(int screen, Menu menu, int index, int kind, String s, Style style, Image[] images, int action) {
        if (screen == 1 && index == 0) {
            s = s + "\\n" + GameResources.readString(3) + "\\n" + "v. " + "1.0.16" + "\\n";
        }

        switch (screen) {
            case 9:
            case 40:
                if (moreGamesEnabled) {
                    if (index == 6) {
                        // The level name replaces the label only when enough playable levels exist
                        // for that slot, matching pickLink's precondition.
                        if (countPickableLinks() > 0) {
                            // Entries 6 to 8 take the names of the weekly picks for slots 0 to 2,
                            // and the highlighted slot gets the highlight style.
                            int level = pickLink(0);
                            s = GameResources.readString(MenuLoader.loadTable(1)[level]);
                        }

                        if (highlightedLink == 0) {
                            style = new Style(Style.load(new int[] { 2162694, 2162693 }, true), true);
                        }
                    } else if (index == 7) {
                        if (countPickableLinks() > 1) {
                            int level = pickLink(1);
                            s = GameResources.readString(MenuLoader.loadTable(1)[level]);
                        }

                        if (highlightedLink == 1) {
                            style = new Style(Style.load(new int[] { 2162694, 2162693 }, true), true);
                        }
                    } else if (index == 8) {
                        if (countPickableLinks() > 2) {
                            int level = pickLink(2);
                            s = GameResources.readString(MenuLoader.loadTable(1)[level]);
                        }

                        if (highlightedLink == 2) {
                            style = new Style(Style.load(new int[] { 2162694, 2162693 }, true), true);
                        }
                    }
                }

                if (index != 10) {
                    break;
                }

                // Entry 10 shows the hot-link label, and with texts present it also gets soft key
                // 45 labelled with the hot code.
                s = GameResources.getHotLabel();

                if (GameResources.hasTexts()) {
                    String user;

                    if ((user = GameResources.getHotCode()) != null && !user.equals("")) {
                        GameResources.setSoftKeyLabel(45, user);
                    }

                    menu.setAction(index, 45);
                }

                break;

            case 14:
            case 70:
            case 71:
                return;

            case 19: {
                String[] msg;

                // Complete game data fills in name, passcode, party count, turns and score.
                // Otherwise only the name is shown and the rest are dashes.
                if (GameResources.isComplete(gameData)) {
                    String region;

                    if ((region = GameResources.getPartyPasscode(gameData)) == null) {
                        region = "";
                    }

                    msg = new String[] { "" + GameResources.getPartyName(gameData), "" + region, "" + GameResources.getPartyCount(gameData), "" + GameResources.getTurnCount(gameData), "" + GameResources.getPartyScore(gameData) };
                } else {
                    msg = new String[] { "" + GameResources.getPartyName(gameData), "-", "-", "-", "-" };
                }

                s = GameResources.fillPlaceholders(GameResources.readString(2293761), msg);
                break;
            }

            case 24:
                if (index == 0) {
                    Avatar player = GameResources.getAvatarData(gameData);

                    // Linked profiles show seven fields including account name and password;
                    // offline profiles show five.
                    if (linked) {
                        s = GameResources.fillPlaceholders(GameResources.readString(2293762), new String[] { GameResources.getPlayerName(gameData), GameResources.getPassword(gameData), "" + player.getGamesPlayed(), "" + player.getGamesWon(), "" + GameResources.getTotalTicks(gameData), "" + player.getLevel(), player.getStatusText() });
                        break;
                    }

                    s = GameResources.fillPlaceholders(GameResources.readString(2293763), new String[] { player.getName(), "" + player.getGamesPlayed(), "" + player.getGamesWon(), "" + player.getLevel(), player.getStatusText() });
                }

                break;

            case 53:
                // Screen 53 turns entry 0 into a resume entry when the board has a saved game.
                if (index == 0 && board.hasSavedGame()) {
                    style = new Style(Style.load(new int[] { 5373960, 5373959, -1 }, true), true);
                    s = GameResources.readString(589825);
                }

                break;

            case 54:
                if (index == 0) {
                    String name = GameResources.getAvatarData(gameData).getName();
                    s = GameResources.fillPlaceholders(s, new String[] { name });
                }

                break;

            case 60:
                if (index == 0) {
                    s = GameResources.fillPlaceholders(s, new String[] { GameResources.getAvatarData(gameData).getName(), GameResources.getPartyName(gameData), Integer.toString(GameResources.getPartyCount(gameData)) });
                }

                break;

            case 63:
                if (index == 0) {
                    int level;

                    // At level 5 the text is swapped first; either way the reward for the current
                    // level is filled in.
                    if ((level = GameResources.getAvatarData(gameData).getLevel()) == 5) {
                        s = GameResources.readString(917504);
                    }

                    s = GameResources.fillPlaceholders(s, new String[] { Integer.toString(Tuning.levelRewards[level]) });
                }

                break;

            default:
                break;
        }

        if (isAvailable(screen, index)) {
            navigator.addItemText(screen, menu, index, kind, s, style, images, action);
        }
    }

    /**
     * Style-based rows win when either style is given; otherwise the image overload is used.
     */
    public final void addDoubleItem(int screen, Menu m, int index, String label, Style style, Image[] images, String[] values, Style subStyle, Image[] subImages, int action) {
        if (isAvailable(screen, index)) {
            if (style != null || subStyle != null) {
                m.setRow(index, label, style, values, subStyle, action);
                return;
            }

            m.setRow(index, label, images, values, subImages, action);
        }
    }

    public final void addValueItem(int screen, Menu m, int index, String label, Style style, Image[] images, int current, int limit, int action) {
        if (isAvailable(screen, index)) {
            if (style != null) {
                m.setRange(index, label, style, current, limit, action);
                return;
            }

            m.setRange(index, label, images, current, limit, action);
        }
    }

    /**
     * The status, name and linked account fields get the Avatar text length limit instead of the
     * table's limit.
     */
    public final void addMenuItem(int screen, Menu m, int index, int kind, String label, String text, Style style, Image[] images, int maxLength, int action) {
        if (screen == 22 && index == 0) {
            label = GameResources.getAvatarData(gameData).getStatusText();
            maxLength = Avatar.MAX_TEXT_LENGTH;
        } else if (screen == 10 && index == 0) {
            maxLength = Avatar.MAX_TEXT_LENGTH;
        } else if (screen == 76 && index == 0 && linked) {
            maxLength = Avatar.MAX_TEXT_LENGTH;
        }

        if (style != null) {
            m.setField(index, kind, label, text, style, maxLength, action);
            return;
        }

        m.setField(index, kind, label, text, images, maxLength, action);
    }

    /**
     * Applies the layout, and for paging types attaches soft keys and the arrow pair for the
     * screen. The shop arrows need group 4 loaded.
     */
    public final void addTextItem(int screen, Menu m, int type) {
        ShuffleScreen.setLayout(m, type);

        if (type == 9 || type == 13 || type == 14 || type == 8 || type == 17 || type == 15 || type == 12) {
            m.setSoftKeys(softKeys[0], softKeys[1]);

            if (screen == 13) {
                m.setArrows(iconStyles[6], iconStyles[7]);
                return;
            }

            if (screen == 43 || screen == 69 || screen == 27) {
                m.setArrows(achievementLeftArrow, achievementRightArrow);
                return;
            }

            if (m.menuId == 101) {
                m.setArrows(leftArrow, rightArrow);
            }
        }
    }

    /**
     * Computes the bounds for a menu from its type and screen. Strips (types 14 and 20) sit at the
     * top, screens over the board start below the board's top offset, full-area menus use a 12-px
     * margin, dialog types are centred, and all others fill the screen.
     */
    public final void layoutRow(int screen, Menu menu) {
        int w = GameResources.getCanvasWidth();
        int h = GameResources.getScreenHeight() - GameResources.getFooterHeight();
        int width = w;
        int height = h;
        int x = 0;
        int y = 0;
        int type;

        if ((type = menu.type) != 14 && type != 20) {
            if (screen != 13 && screen != 10 && screen != 59 && screen != 73 && screen != 52 && screen != 87) {
                if (type != 22 && (type != 11 && type != 19 || menu.menuId != 1 && menu.menuId != 3) && screen != 69 && screen != 43) {
                    if (type == 4 || type == 5 || type == 16 || type == 9 || type == 21) {
                        // Linked menus of type 21 reserve one font line plus 16 px for text drawn
                        // below them.
                        if (linked && type == 21) {
                            h -= Menu.fontHeight(fonts[0]) + 16;
                        }

                        width = w - 24;
                        height = menu.measure(width, h);

                        // Notice lists are allowed four thirds of their measured height, capped at
                        // the available height. A measured 150 gives 200 when h is 280.
                        if (screen == 11 || screen == 74 || screen == 85) {
                            height = Math.min((height << 2) / 3, h);
                        }

                        // Centring: w 240 and measured height 100 with h 300 give x 12 and y 100.
                        x = w - width >> 1;
                        y = h - height >> 1;
                    }
                } else {
                    x = 12;
                    y = 16;
                    width = w - 24;
                    height = h - 16;
                }
            } else {
                x = 12;
                y = board.getTopOffset();

                // Menu 4 also clears the height of the tab icons.
                if (menu.menuId == 4) {
                    y += iconStyles[0].getHeight();
                }

                width = w - 24;
                height = h - y;
            }
        } else {
            x = 12;
            y = 16;
            width = w - 24;

            // Type 14 strips may take a third of the height and type 20 strips half.
            if (type == 14) {
                height = menu.measure(width, h * 33 / 100);
            } else {
                height = menu.measure(width, h * 50 / 100);
            }
        }

        // Linked type-10 menus move down one font line and lose that height.
        if (linked && type == 10) {
            int fontHeight = Menu.fontHeight(fonts[0]);
            menu.setBounds(x, y + fontHeight, width, height - fontHeight);
            return;
        }

        menu.setBounds(x, y, width, height);
    }

    /**
     * Splash screens and language screens 5, 6 and 65 report false here; all others report true.
     */
    public final boolean acceptsInput(int id) {
        switch (id) {
            case 5:
            case 6:
            case 65:
            case 88:
            case 89:
                return false;

            default:
                return true;
        }
    }

    public final void resetOptions() {
        Backdrop.init(fonts);
    }

    /**
     * Transitions to or from group 2 use the host's loader. Otherwise a bar is drawn unless both
     * groups are menu groups and the move is not out of group 4. Entering group 4 from another
     * group uses mode 1 to show the hint panel.
     */
    public final void drawLoading(Graphics g, int progress, int from, int to) {
        if (from != 2 && to != 2) {
            // The loading bar is skipped when moving between two menu groups, except when leaving
            // group 4.
            if (from != 4 && !isMenuGroup(from) || !isMenuGroup(to)) {
                int mode = 0;

                if (from != to && to == 4) {
                    mode = 1;
                }

                drawProgress(g, 0, 0, progress, mode);
            }

            return;
        }

        DCShuffle.drawLoading(g, 0, 0, progress, 0);
    }

    public final void drawPanel(Graphics g, int progress) {
        drawProgress(g, 0, 0, progress, 0);
    }

    /**
     * Draws a three-layer bar: border, white inner area and fill. Width 240 and height 320 give a
     * 210 by 16 bar at (15, 152), and 50 percent fills 103 px.
     */
    private void drawProgress(Graphics g, int x, int y, int percent, int mode) {
        int width = GameResources.getCanvasWidth();
        int height = GameResources.getScreenHeight();
        int barWidth = width - width / 8;
        int barHeight = Math.max(height / 20, 7);
        int barX = width - barWidth >> 1;
        int barY = height - barHeight >> 1;
        int fill = (barWidth - 4) * percent / 100;

        // Mode 2 centres the bar on the origin and skips the backdrop, so it can be drawn over a
        // translated context.
        if (mode == 2) {
            barX = 0 - (barWidth >> 1);
            barY = 0 - (barHeight >> 1);
        } else {
            Backdrop.get(0).paint(g, 0, 0, width, height);
        }

        if (mode == 1) {
            // Mode 1 draws hintRow, which exists only after onLoading has built it for group
            // 4.
            hintRow.paint(g);
            // With the hint panel the bar moves down to one and a half bar heights above the
            // bottom edge.
            barY = height - barHeight - (barHeight >> 1);
        }

        g.setColor(7540514);
        g.fillRect(barX, barY, barWidth, barHeight);
        g.setColor(16777215);
        g.fillRect(barX + 1, barY + 1, barWidth - 2, barHeight - 3);
        g.setColor(16529236);
        g.fillRect(barX + 2, barY + 2, fill, barHeight - 5);
    }

    public final Object[][] getFonts() {
        return fonts;
    }

    /**
     * One value feeds three counters at once: the session score, gameData ticks and player coins.
     */
    public final void addScore(int value) {
        score += value;
        GameResources.addTicks(gameData, value);
        GameResources.getAvatarData(gameData).addCoins(value);
    }

    /**
     * Records an achievement once per id. Ids the player already holds are ignored, and names
     * containing "beginner" or "Beginner" are recorded without being queued for the screen-27
     * announcement.
     */
    public final void addAchievement(int id) {
        if (newAchievements == null) {
            newAchievements = new Vector(8);
        }

        Achievement a = new Achievement(id);
        Vector v = GameResources.getAvatarData(gameData).getAchievements();

        for (int i = 0; i < v.size(); i++) {
            if (((Achievement) v.elementAt(i)).getId() == a.getId()) {
                return;
            }
        }

        if (a.getName().indexOf("beginner") == -1
                && a.getName().indexOf("Beginner") == -1) {
            newAchievements.addElement(a);
        }

        GameResources.getAvatarData(gameData).addAchievement(a);
    }

    public final void setResult(int result) {
        resultCode = result;
    }

    /**
     * Four fixed slot and index pairs never appear in the shop.
     */
    private static boolean isExcluded(int slot, int index) {
        if (slot == 0 && index == 1 || slot == 2 && index == 0 || slot == 1 && index == 1 || slot == 3 && index == 0) {
            return true;
        }

        return false;
    }

    /**
     * An item is unlocked when its required level in column 1 is at or below the player's level.
     */
    private boolean isUnlocked(int slot, int index) {
        Avatar player = GameResources.getAvatarData(gameData);

        if (ItemTable.items[slot][index][1] <= player.getLevel()) {
            return true;
        }

        return false;
    }

    /**
     * Sets each row's value (0 not owned, 1 owned, 2 equipped, 3 locked) and the matching command:
     * 20 to buy or for locked items, 40 to equip, 41 to unequip. Slot 7 is folded into 4 so the
     * combined tab is refreshed.
     */
    private void updateItemStates(Menu menu, int slot) {
        if (slot == 7) {
            slot = 4;
        }

        Avatar player = GameResources.getAvatarData(gameData);

        for (int i = 0; i < ItemTable.items[slot].length; i++) {
            if (isUnlocked(slot, i)) {
                int action;

                if (player.hasItem(slot, i)) {
                    if (player.getEquipped(slot) == i) {
                        menu.values[i] = 2;
                        action = 41;
                    } else {
                        menu.values[i] = 1;
                        action = 40;
                    }
                } else {
                    menu.values[i] = 0;
                    action = 20;
                }

                menu.setAction(i, action);
            } else {
                menu.values[i] = 3;
                menu.setAction(i, 20);
            }
        }

        // slot 4 also lists the items of slot 7 behind its own
        if (slot == 4) {
            for (int i = 0; i < ItemTable.items[7].length; i++) {
                int k = i + ItemTable.items[4].length;

                if (isUnlocked(7, i)) {
                    int action;

                    if (player.hasItem(7, i)) {
                        if (player.getEquipped(7) == i) {
                            menu.values[k] = 2;
                            action = 41;
                        } else {
                            menu.values[k] = 1;
                            action = 40;
                        }
                    } else {
                        menu.values[k] = 0;
                        action = 20;
                    }

                    menu.setAction(k, action);
                } else {
                    menu.values[k] = 3;
                    menu.setAction(k, 20);
                }
            }
        }

        // Sets soft key 1 of the row to 5.
        menu.softKeys[1] = 5;
    }

    /**
     * Builds one page per achievement of the player (current) or the opponent, each with title,
     * icon and description. With none it adds a single page with a "none" message.
     */
    private void fillAchievements(Menu menu, boolean current) {
        Avatar owner;

        if (current) {
            owner = GameResources.getAvatarData(gameData);
        } else {
            owner = board.getOpponent();
        }

        int size = owner.getAchievements().size();
        Enumeration achievements = owner.getAchievements().elements();

        if (size > 0) {
            for (int i = 0; i < size && achievements.hasMoreElements(); i++) {
                Achievement achievement = (Achievement) achievements.nextElement();
                String title = achievement.getName();
                String description = achievement.getDescription();
                Menu subitem = new Menu();
                subitem.init(1, 2, Graphics.HCENTER | Graphics.VCENTER);
                subitem.setLayout(17);
                subitem.setTitle(title, (Image) null, Graphics.HCENTER);
                subitem.setEntry(0, 1, null, board.getAchievementIcon(achievement, true, false), -1);
                subitem.setEntry(1, 1, description, (Image[]) null, -1);
                subitem.softKeys[0] = 1;
                menu.setChild(i, subitem, null);
            }
        } else {
            Menu subitem = new Menu();
            subitem.init(1, 1, Graphics.HCENTER | Graphics.VCENTER);
            subitem.setLayout(2);
            subitem.setEntry(0, 1, GameResources.readString(589828), (Style) null, -1);
            subitem.softKeys[0] = 1;
            menu.setChild(0, subitem, null);
        }
    }

    /**
     * Builds one announcement page per queued achievement with a heading, the icon, the filled-in
     * name and the description.
     */
    private void fillNewAchievements(Menu menu) {
        int size = newAchievements.size();
        Enumeration achievements = newAchievements.elements();

        if (size > 0) {
            for (int i = 0; i < size && achievements.hasMoreElements(); i++) {
                Achievement achievement = (Achievement) achievements.nextElement();
                String name = GameResources.fillPlaceholders(GameResources.readString(393229), new String[] { achievement.getName() });
                String description = achievement.getDescription();
                Menu subitem = new Menu();
                subitem.init(1, 4, Graphics.HCENTER | Graphics.VCENTER);
                subitem.setLayout(17);
                subitem.setEntry(0, 1, GameResources.readString(589829), (Image[]) null, -1);
                subitem.setEntry(1, 1, null, board.getAchievementIcon(achievement, true, true), -1);
                subitem.setEntry(2, 1, name, (Image[]) null, -1);
                subitem.setEntry(3, 1, description, (Image[]) null, -1);
                subitem.softKeys[0] = 1;
                menu.setChild(i, subitem, null);
            }
        }
    }

    /**
     * Each description becomes a row that sends command 63, which stores the chosen rank row.
     */
    private void fillEntries(Menu menu) {
        String[] v = GameResources.getDescriptions(gameData);

        for (int i = 0; i < v.length; i++) {
            menu.setEntry(i, 0, v[i], (Style) null, 63);
        }
    }

    /**
     * Blank labels are skipped, leaving their index empty. The code is shown upper-cased, while
     * command 52 re-reads the original value to join.
     */
    private void fillSavedEntries(Menu menu) {
        String[][] v = GameResources.copyVisitedParties(gameData);

        for (int i = 0; i < v.length; i++) {
            String label = v[i][0];

            if (!label.equals("")) {
                menu.setRow(i, label, (Image[]) null, new String[] { v[i][1].toUpperCase() }, (Image[]) null, 52);
            }
        }
    }

    /**
     * Shows messages in order up to the menu's slot count, or a placeholder text when there are
     * none.
     */
    private void fillMessages(Menu menu) {
        Vector v;

        if ((v = GameResources.getMessages(gameData)) != null && v.size() > 0) {
            Enumeration e = v.elements();

            for (int i = 0; i < menu.count; i++) {
                if (e.hasMoreElements()) {
                    menu.setEntry(i, 1, (String) e.nextElement(), (Image[]) null, -1);
                }
            }

            return;
        }

        menu.setEntry(0, 1, GameResources.readString(262151), (Image[]) null, -1);
    }

    /**
     * Counts the non-null entries in the link list, including the last one.
     */
    private static int countLinks() {
        int count = 0;
        String[] levelList = MenuLoader.loadLinks();

        for (int i = 0; i < levelList.length; i++) {
            if (levelList[i] != null) {
                count++;
            }
        }

        return count;
    }

    /**
     * A list of five entries with one null and a non-null last entry gives 4 links and 3 pickable
     * ones.
     */
    private int countPickableLinks() {
        int count = countLinks();

        // The last title is the special entry reached only through pickLink(3), so it does not
        // count as a playable level.
        if (MenuLoader.loadLinks()[MenuLoader.loadLinks().length - 1] != null) {
            count--;
        }

        return count;
    }

    /**
     * Returns a link index for a menu slot. Slot 3 is always the last entry; slots 0 to 2 rotate
     * through the non-null entries before it. Links [a, null, c, d, e] give playable indices 0, 2
     * and 3 with available 3.
     */
    private int pickLink(int slot) {
        String[] levelList = MenuLoader.loadLinks();

        if (slot == 3) {
            return levelList.length - 1;
        }

        int available;
        int[] playable = new int[available = countLinks()];
        int found = 0;

        for (int i = 0; i < levelList.length - 1; i++) {
            if (levelList[i] != null) {
                playable[found] = i;
                found++;
            }
        }

        if (levelList[levelList.length - 1] != null) {
            available--;
        }

        // the choice changes every week of the month
        int weekOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) / 7;
        // The day of the month divided by 7 gives a week number from 0 to 4, so the three picks
        // rotate weekly and never repeat within a week. Example: on the 15th the week is 2, and
        // slot 1 takes playable[(6 + 1) % available]. When available is 0 the modulo throws, so
        // callers check countPickableLinks() > slot first.
        return playable[(weekOfMonth * 3 + slot) % available];
    }

    /**
     * Marks the chosen option in a music options menu; all other values are cleared to 0.
     */
    private void markMusicTrack(Menu opts) {
        for (int i = 0; i < opts.count; i++) {
            opts.values[i] = 0;
        }

        // A musicTrack of 5 marks no entry. Every other value marks the option at its own index.
        if (musicTrack != 5) {
            opts.values[musicTrack] = 1;
        }
    }
}
