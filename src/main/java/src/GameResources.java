/*
 * Holds the shared static resources and saved data of a card game drawn on a Nokia full-screen
 * MIDP canvas. It covers sprite styles, text lookups, per-game statistics, achievements and the
 * saving and restoring of a game in progress in RMS record stores. A start-up loop calls
 * loadResources with rising step numbers. startGame then builds the Game variant chosen by
 * gameType or challengeIndex, and either restores the autosave or deals through initGame. Nearly
 * every method shares one Object[] state whose slots hold typed values: state[4] is an int array
 * of counters, state[24] a byte array of flags, state[12] the current Game and state[13] the hint
 * pages. The save layout written by saveGame must match, field for field and in the same order,
 * what loadGame reads back.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static. Of this class's own instance data, only the static instance field is
 * used here, and showHintPage reads the screen width and height through it.
 */
public final class GameResources extends FullCanvas implements PlayerListener {
    private static Image iconImage;
    private static String infoText;
    private static Image frameImage;
    private static Font font;
    private static boolean initialized;
    private static GameResources instance;
    private static int footerHeight;
    private static final String[] contentTypes;
    private static String currentLocale;
    private static byte[] buffer;
    private static String[] languageCodes;
    private static String[][] infoTexts;
    private static String[] labels;
    /**
     * When true, unlockAchievement still updates the in-memory flags and sets
     * AppState.recordsChanged, but skips rewriting the "sParty" record store.
     */
    private static boolean recordsLocked;
    private static String statusText;
    /**
     * checkAchievements reads entries 0 to 15 of totalScores, playedCounts, wonCounts and
     * bonusCounts, one per game type, so each array needs at least 16 entries.
     */
    public static int[] totalScores;
    public static int[] playedCounts;
    public static int[] wonCounts;
    public static int[] bonusCounts;
    public static int[] levelStats;
    private static int[] deckSpriteIds;
    private static int[] tableSpriteIds;
    /**
     * Indexed by challengeIndex in startGame, together with challengeTitleIds, to build the
     * challenge heading stored in state[23].
     */
    public static final int[] challengeTextIds;
    public static final int[] challengeTitleIds;
    /**
     * Holds one bit per Game.typeId. A clear bit makes startGame treat the game as played for the
     * first time, which loads its hint pages and sets state[4][7] to 1.
     */
    public static int seenGamesMask;
    /**
     * Value 0 picks the variant from gameType and uses the "sQuicDat" save. Value 1 picks it from
     * challengeIndex, applies setupChallenge and uses the "sChalDat" save.
     */
    public static int playMode;
    public static boolean saveDisabled;
    public static boolean needsRedraw;
    public static int gameType;
    public static boolean gameFinished;
    public static byte stateFlag;
    /**
     * checkAchievements grants achievement 4 only when both words equal 65535, which means all 16
     * low bits are set.
     */
    public static int[] unlockMasks;
    public static int challengeIndex;
    /**
     * Set by setupChallenge, in milliseconds. A value of -1 means the challenge has no time limit.
     */
    public static int timeLimit;
    /**
     * Set by setupChallenge. A value of -1 means the challenge has no count goal.
     */
    public static int targetCount;
    /**
     * Records which free-play game owns the autosave. newDeal sets it, and startGame resets it to
     * -1 once the save has been used.
     */
    public static int savedGameType;
    /**
     * Records which challenge owns the challenge autosave. newDeal sets it, and startGame resets
     * it to -1 once the save has been used.
     */
    public static int savedChallenge;
    /**
     * When true, step 3 of loadResources reads the play-area rectangle from a layout sprite into
     * state[1] and state[2].
     */
    public static boolean hasLayoutSprite;
    private static int[] menuTextIds;
    private static int[] leftLabelIds;
    private static int[] rightLabelIds;
    /**
     * Indexed by gameType. A value of -1 keeps the current left label. Any other value v makes
     * initGame read leftLabelIds[v + 1] into slot 1.
     */
    private static int[] leftLabelIndex;
    private static int[] rightLabelIndex;
    /**
     * The position of an id in this array selects the entry in the five-element title, description
     * and icon tables, and the byte in the "sParty" flags.
     */
    public static final int[] achievementIds;
    private static int[] headerSpriteIds;
    private static int[] footerSpriteIds;
    private static int[] menuSpriteIds;
    private static int[] panelSpriteIds;
    private static int[] iconSpriteIds;
    public static Object[][] styleSets;
    public static Style headerSprite;
    private static Style footerSprite;
    private static Style menuSprite;
    private static Style panelSprite;
    private static Style iconSprite;
    private static Style iconExtraSprite;
    private static Style iconAltSprite;
    private static Style cardSprite;
    private static Style arrowSprite;
    private static Style arrowAltSprite;
    private static Style buttonSprite;
    private static Style backgroundSprite;
    public static Style cursorSprite;
    public static Style selectionSprite;
    public static Style highlightSprite;
    private static Style markerSprite;
    public static Style badgeSprite;
    private static Style dialogSprite;
    private static Style frameSprite;
    private static Style scrollSprite;
    private static Style numberSprite;
    public static int numberHeight;
    public static int headerHeight;
    /**
     * These four arrays hold 20 slots each, matching the buttons array. Step 13 of loadResources
     * resets every slot to -1 before layoutButtons runs.
     */
    private static int[] buttonKeys;
    private static int[] buttonValues;
    private static int[] buttonRows;
    private static int[] buttonColumns;
    private static Style[] buttons;

    // Runs one step of the start-up loading sequence.
    public static final void loadResources(Object[] state, int step) {
        // The switch loads the sprite styles for a step. The if-chain below then does that step's
        // other work, so step 1 both loads menuSprite and calls resetInput.
        switch (step) {
            case 1:
                menuSprite = new Style(Style.load(menuSpriteIds, false), false);
                break;
            case 5:
                cardSprite = new Style(Style.load(2424832, false), false);
                buttonSprite = new Style(Style.load(new int[]{2424835, 2424840, 2424839}, false), false);
                backgroundSprite = new Style(Style.load(new int[]{3080192, 3604480, 3932160}, false), true);
                break;
            case 6:
                cursorSprite = new Style(Style.load(2490374, false), true);
                selectionSprite = new Style(Style.load(2490376, false), true);
                highlightSprite = new Style(Style.load(2490371, false), true);
                markerSprite = new Style(Style.load(2555904, false), true);
                break;
            case 7:
                iconSprite = new Style(Style.load(iconSpriteIds, false), false);
                iconExtraSprite = new Style(Style.load(2359313, false), false);
                iconAltSprite = new Style(Style.load(2359315, false), false);
                break;
            case 9:
                arrowSprite = new Style(Style.load(2424834, false), false);
                arrowAltSprite = new Style(Style.load(2424833, false), false);
                break;
            case 10:
                badgeSprite = new Style(Style.load(new int[]{2490375, 2490373}, false), true);
                break;
            case 11:
                dialogSprite = new Style(Style.load(4390912, false), false);
                frameSprite = new Style(Style.load(2883584, false), false);
                scrollSprite = new Style(Style.load(3473410, false), false);
                break;
            case 13:
                for (int i = 0; i < 20; i++) {
                    buttonKeys[i] = -1;
                    buttonValues[i] = -1;
                    buttonRows[i] = -1;
                    buttonColumns[i] = -1;
                    // Each of the 20 buttons gets its own Style instance rather than sharing one,
                    // so each can hold its own state.
                    buttons[i] = new Style(Style.load(new int[]{3997698, 4325377, 2818050}, true), false);
                }
                // Runs only after all 20 slots have been reset and given a style.
                layoutButtons();
                break;
            case 16:
                // Caches the height of the number style so callers need not query the sprite each
                // time.
                numberHeight = (numberSprite = new Style(Style.load(new int[]{2490369, 2424836, 2424837}, false), false)).getHeight();
                break;
            case 17:
                headerSprite = new Style(Style.load(headerSpriteIds, false), false);
                break;
            case 18:
                footerSprite = new Style(Style.load(footerSpriteIds, false), false);
                break;
            case 19:
                panelSprite = new Style(Style.load(panelSpriteIds, false), false);
                break;
            default:
                break;
        }
        // Step 0 only runs Game.initShared; none of the switch cases above matches 0.
        if (step == 0) {
            Game.initShared();
            return;
        }
        if (step == 1) {
            resetInput();
            return;
        }
        if (step == 2) {
            Game.initTable();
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
            // Step 3 relies on gameType being set already, because the deck and table styles are
            // switched to that type's frame below.
            if (step == 3) {
                state[15] = new Style(Style.load(deckSpriteIds, true), false);
                state[16] = new Style(Style.load(tableSpriteIds, true), false);
                if (hasLayoutSprite) {
                    state[14] = new Style(Style.load(2424838, true), false);
                    short[] rects = ((Style) state[14]).getRects();
                    int offset = ((Style) state[14]).getRectOffset();
                    // The offset starts at o, and the reads take rects[o+2], rects[o+3],
                    // rects[o+7] and rects[o+8]. The two y values are shifted down by
                    // headerHeight. state[1] and state[2] receive the same four values.
                    offset += 2;
                    // Play area taken from the layout sprite's rectangle data
                    ((int[]) state[1])[0] = ((int[]) state[2])[0] = rects[offset++];
                    ((int[]) state[1])[1] = ((int[]) state[2])[1] = rects[offset++] + headerHeight;
                    offset += 3;
                    ((int[]) state[1])[2] = ((int[]) state[2])[2] = rects[offset++];
                    ((int[]) state[1])[3] = ((int[]) state[2])[3] = rects[offset] + headerHeight;
                }
                int type = gameType;
                ((Style) state[15]).setFrame(type, -1, true);
                ((Style) state[16]).setFrame(type, -1, true);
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
        stateFlag = 0;
        // In free play, gameType 0 to 15 selects the matching variant. Any other value leaves
        // state[12] null.
        if (playMode == 0) {
            Game game;
            switch (gameType) {
                case 0:
                    game = new GameVariant0();
                    break;
                case 1:
                    game = new GameVariant1();
                    break;
                case 2:
                    game = new GameVariant2();
                    break;
                case 3:
                    game = new GameVariant3();
                    break;
                case 4:
                    game = new GameVariant4();
                    break;
                case 5:
                    game = new GameVariant5();
                    break;
                case 6:
                    game = new GameVariant6();
                    break;
                case 7:
                    game = new GameVariant7();
                    break;
                case 8:
                    game = new GameVariant8();
                    break;
                case 9:
                    game = new GameVariant9();
                    break;
                case 10:
                    game = new GameVariant10();
                    break;
                case 11:
                    game = new GameVariant11();
                    break;
                case 12:
                    game = new GameVariant12();
                    break;
                case 13:
                    game = new GameVariant13();
                    break;
                case 14:
                    game = new GameVariant14();
                    break;
                case 15:
                    game = new GameVariant15();
                    break;
                default:
                    game = null;
                    break;
            }
            state[12] = game;
        } else {
            // Stores the challenge title id in state[4][15] and clears byte flag 4.
            int titleId = challengeTitleIds[challengeIndex];
            ((int[]) state[4])[15] = titleId;
            ((byte[]) state[24])[4] = 0;
            // The heading takes the form "Title - text" and is kept in state[23].
            String prefix = new StringBuffer().append(readString(challengeTitleIds[challengeIndex])).append(" - ").toString();
            // Challenges that share this text id get a value filled in that agrees with
            // setupChallenge. For example, challenge 6 gets "1:30", matching timeLimit 90000 ms,
            // and challenge 14 gets "10", matching 600000 ms. Any other challenge with this id
            // leaves state[23] unchanged.
            if (challengeTextIds[challengeIndex] == 6684679) {
                String text = readString(challengeTextIds[challengeIndex]);
                if (challengeIndex == 2) {
                    state[23] = new StringBuffer().append(prefix).append(fillPlaceholders(text, new String[]{"2"})).toString();
                } else if (challengeIndex == 6) {
                    state[23] = new StringBuffer().append(prefix).append(fillPlaceholders(text, new String[]{"1:30"})).toString();
                } else if (challengeIndex == 11) {
                    state[23] = new StringBuffer().append(prefix).append(fillPlaceholders(text, new String[]{"3"})).toString();
                } else if (challengeIndex == 14) {
                    state[23] = new StringBuffer().append(prefix).append(fillPlaceholders(text, new String[]{"10"})).toString();
                }
            } else {
                state[23] = new StringBuffer().append(prefix).append(readString(challengeTextIds[challengeIndex])).toString();
            }
            // Sets timeLimit, targetCount and the byte flags before the variant is built.
            setupChallenge(state);
            Game game;
            // Challenges 0 to 31 map onto the 16 variants, and several challenges share one
            // variant.
            switch (challengeIndex) {
                case 0:
                    game = new GameVariant0();
                    break;
                case 1:
                    game = new GameVariant1();
                    break;
                case 2:
                    game = new GameVariant2();
                    break;
                case 3:
                    game = new GameVariant8();
                    break;
                case 4:
                    game = new GameVariant9();
                    break;
                case 5:
                    game = new GameVariant10();
                    break;
                case 6:
                    game = new GameVariant14();
                    break;
                case 7:
                    game = new GameVariant15();
                    break;
                case 8:
                    game = new GameVariant0();
                    break;
                case 9:
                    game = new GameVariant3();
                    break;
                case 10:
                    game = new GameVariant4();
                    break;
                case 11:
                    game = new GameVariant5();
                    break;
                case 12:
                    game = new GameVariant6();
                    break;
                case 13:
                    game = new GameVariant7();
                    break;
                case 14:
                    game = new GameVariant10();
                    break;
                case 15:
                    game = new GameVariant12();
                    break;
                case 16:
                    game = new GameVariant2();
                    break;
                case 17:
                    game = new GameVariant4();
                    break;
                case 18:
                    game = new GameVariant5();
                    break;
                case 19:
                    game = new GameVariant6();
                    break;
                case 20:
                    game = new GameVariant7();
                    break;
                case 21:
                    game = new GameVariant11();
                    break;
                case 22:
                    game = new GameVariant13();
                    break;
                case 23:
                    game = new GameVariant15();
                    break;
                case 24:
                    game = new GameVariant1();
                    break;
                case 25:
                    game = new GameVariant3();
                    break;
                case 26:
                    game = new GameVariant8();
                    break;
                case 27:
                    game = new GameVariant9();
                    break;
                case 28:
                    game = new GameVariant11();
                    break;
                case 29:
                    game = new GameVariant12();
                    break;
                case 30:
                    game = new GameVariant13();
                    break;
                case 31:
                    game = new GameVariant14();
                    break;
                default:
                    game = null;
                    break;
            }
            state[12] = game;
            // Overwrites gameType from the variant, so the label, frame and save-slot checks that
            // follow use the variant's type and not the old free-play choice.
            gameType = ((Game) state[12]).typeId;
            // For challenges 10, 12 and 15, the variant is played with undo turned off.
            if (challengeIndex == 10 || challengeIndex == 12 || challengeIndex == 15) {
                ((Game) state[12]).undoAllowed = false;
            }
        }
        // Tests the variant's bit in seenGamesMask. For example, typeId 3 tests 1 << 3, which is
        // 8.
        boolean firstTime = (seenGamesMask & 1 << ((Game) state[12]).typeId) == 0;
        // The autosave is restored only when it belongs to the game or challenge being started.
        // Otherwise a fresh deal is made.
        if (Settings.autoSave && (playMode == 0 && savedGameType == gameType || playMode == 1 && savedChallenge == challengeIndex)) {
            // If loading fails, the game is dealt fresh. After a successful load on a first play,
            // the hint pages are still loaded, because loadGame calls initGame without reloading
            // them.
            if (!loadGame(state, (Game) state[12])) {
                initGame(state, (Game) state[12], firstTime);
            } else if (firstTime) {
                loadHintPages(state);
            }
            ((Game) state[12]).refresh();
        } else {
            initGame(state, (Game) state[12], firstTime);
        }
        ((byte[]) state[24])[0] = 0;
        // Marks the autosave as used, so it is not restored again until newDeal writes a new one.
        if (Settings.autoSave) {
            if (playMode == 1) {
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
        targetCount = -1;
        switch (challengeIndex) {
            case 0:
                targetCount = 6;
                return;
            case 1:
                targetCount = 5;
                return;
            case 2:
                targetCount = 52;
                timeLimit = 120000;
                return;
            case 3:
                targetCount = 5;
                return;
            case 4:
                targetCount = 6;
                return;
            case 5:
                targetCount = 9;
                return;
            case 6:
                targetCount = 28;
                timeLimit = 90000;
                return;
            case 7:
                targetCount = 4;
                return;
            case 8:
                targetCount = 4;
                return;
            case 10:
                targetCount = 52;
                return;
            case 11:
                // Challenge 11 has a three-minute time limit and no count goal.
                timeLimit = 180000;
                return;
            case 13:
                targetCount = 4;
                return;
            case 14:
                targetCount = 52;
                timeLimit = 600000;
                return;
            case 15:
                ((byte[]) state[24])[3] = 0;
                return;
            case 16:
                targetCount = 28;
                return;
            case 17:
                ((byte[]) state[24])[3] = 0;
                return;
            case 18:
                targetCount = 4;
                return;
            case 19:
                ((byte[]) state[24])[3] = 0;
                return;
            case 20:
                targetCount = 52;
                ((byte[]) state[24])[3] = 0;
                return;
            case 21:
                targetCount = 52;
                return;
            case 23:
                targetCount = 5;
                return;
            case 24:
                targetCount = 52;
                return;
            case 26:
                targetCount = 10;
                return;
            case 27:
                targetCount = 52;
                ((byte[]) state[24])[3] = 0;
                return;
            case 28:
                targetCount = 52;
                ((byte[]) state[24])[3] = 0;
                return;
            case 29:
                targetCount = 52;
                return;
            case 30:
                targetCount = 3;
                return;
            case 31:
                targetCount = 15;
                break;
            default:
                break;
        }
    }

    public static final void restartGame(Object[] state) {
        ((Game) state[12]).setState(0);
        ((Game) state[12]).refresh();
        resetInput();
        initGame(state, (Game) state[12], false);
        needsRedraw = true;
        stateFlag = 0;
        gameFinished = false;
        ((byte[]) state[24])[4] = 0;
        ((int[]) state[4])[7] = 0;
    }

    public static final void newDeal(Object[] state) {
        CardPile hand = Game.hand;
        // Cards still held in the hand go back to Game.piles[Game.handSource] first, so the save
        // and the new deal see every card in a pile.
        if (hand.count > 0) {
            int count = Game.hand.count;
            Game.hand.moveTo(Game.piles[Game.handSource], count);
        }
        resetInput();
        // Saves the current deal and marks it as belonging to this game or challenge, so the next
        // startGame can restore it.
        if (Settings.autoSave) {
            saveGame(state);
            if (playMode == 1) {
                savedChallenge = challengeIndex;
            } else {
                savedGameType = gameType;
            }
        }
        // Deals with hint reloading on and sets state[4][7] to 1, as a first play does in
        // startGame.
        initGame(state, (Game) state[12], true);
        needsRedraw = true;
        stateFlag = 0;
        gameFinished = false;
        ((byte[]) state[24])[4] = 0;
        ((int[]) state[4])[7] = 1;
    }

    private static boolean initGame(Object[] state, Game game, boolean reloadHints) {
        // Re-applies the challenge goal and time limit on every deal, because a running challenge
        // may have changed them.
        if (playMode == 1) {
            setupChallenge(state);
        }
        ((byte[]) state[24])[4] = 0;
        // For example, if leftLabelIndex[gameType] is 2, slot 1 gets the text for leftLabelIds[3].
        if (leftLabelIndex[gameType] > -1) {
            ((String[]) state[9])[1] = readString(leftLabelIds[leftLabelIndex[gameType] + 1]);
        }
        // Game type 2 always uses one fixed right-label text, whatever rightLabelIndex holds.
        if (gameType == 2) {
            ((String[]) state[10])[1] = readString(6619137);
        } else if (rightLabelIndex[gameType] > -1) {
            ((String[]) state[10])[1] = readString(rightLabelIds[rightLabelIndex[gameType] + 1]);
        }
        // An exception from loading hints or from game.init gives false, and so does a null game.
        // The callers in this class ignore the result.
        try {
            stateFlag = 0;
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
        HintPage page = ((HintPage[]) state[13])[((int[]) state[4])[0]];
        int hintMode = 2;
        // The first page turns hint mode off and clears earlier hints, which gives later pages a
        // clean start.
        if (((int[]) state[4])[0] == 0) {
            Game.setHintMode(false);
            Game.clearHints();
        }
        if (page.layout != null) {
            ((Game) state[12]).applyLayout(page.layoutId, page.layout);
        }
        int kind = page.kind;
        ((int[]) state[4])[2] = kind;
        ((byte[]) state[24])[1] = 0;
        // Kind 2 marks the page's own cards, kind 3 shows all hints, and any other kind shows
        // none. These set the hint mode to 1, 0 and 2 respectively.
        switch (((int[]) state[4])[2]) {
            case 2:
                {
                    Game.beginHint(300, 0);
                    int[] cards = ((HintPage[]) state[13])[((int[]) state[4])[0]].cards;
                    for (int i = 0; i < cards.length; i++) {
                        Game.addHint(cards[i]);
                    }
                    Game.endHint();
                    hintMode = 1;
                    break;
                }
            case 3:
                Game.showAllHints();
                hintMode = 0;
                break;
            default:
                break;
        }
        TextView view = null;
        // A textId of -1 means the page has no text. The view then stays null and is passed as
        // null to setHintView.
        if (page.textId != -1) {
            (view = (TextView) state[6]).setText(0, 1, page.text, (Image[]) null, 0);
            view.setAlign(2);
            view.setColors(styleSets[1], styleSets[1], styleSets[1]);
            // The text box is the screen width less 72 pixels. Its first setSize uses headerHeight
            // as the height.
            int width = instance.getWidth() - 72;
            int top = headerHeight;
            view.setSize(width, top, false);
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
            view.layout();
            int current = 0;
            int total = 0;
            // Only pages flagged as counted add to the "current/total" text. For example, if pages
            // 0, 2 and 3 are counted and the current page is 2, the text reads "2/3".
            for (int i = 0; i < ((HintPage[]) state[13]).length; i++) {
                if (((HintPage[]) state[13])[i].counted) {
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
            int next = ((int[]) state[4])[0] < ((HintPage[]) state[13]).length - 1 ? 2 : 0;
            ((int[]) state[4])[3] = previous + next;
            state[5] = view;
        }
        ((Game) state[12]).setHintView(view, hintMode);
    }

    private static void checkAchievements(Object[] state) {
        // A positive value in state[4][16] is copied to state[4][25] and raises byte flag 6.
        if (((int[]) state[4])[16] > 0) {
            ((byte[]) state[24])[6] = 1;
            int value = ((int[]) state[4])[16];
            ((int[]) state[4])[25] = value;
        }
        boolean allPlayed = true;
        boolean allWon = true;
        int bonus = 0;
        // Goes over all 16 game types. Bonus counts are added only for types that have been won at
        // least once.
        for (int i = 0; i < 16; i++) {
            if (playedCounts[i] == 0) {
                allPlayed = false;
            }
            if (wonCounts[i] == 0) {
                allWon = false;
            } else {
                bonus += bonusCounts[i];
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
            total += totalScores[i];
        }
        // The summed scores must be strictly greater than 10000. A total of exactly 10000 does not
        // count.
        if (total > 10000) {
            unlockAchievement(state, 3);
        }
        if (unlockMasks[0] == 65535 && unlockMasks[1] == 65535) {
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
            ((AchievementPopup) state[11]).setAchievement(achievementIds[index]);
            ((AchievementPopup) state[11]).show();
            ((byte[]) state[0])[index] = 1;
            if (!saveDisabled) {
                byte[] data = (byte[]) state[0];
                String name = "sParty";
                // Marks the records as changed even when recordsLocked stops the write below.
                AppState.recordsChanged = true;
                if (!recordsLocked) {
                    try {
                        // Deletes the store and creates it again, so it always holds exactly one
                        // record. A failure to delete, such as when the store does not exist yet,
                        // is ignored.
                        RecordStore.deleteRecordStore(name);
                    } catch (Exception e) {}
                    if (data != null) {
                        try {
                            RecordStore store;
                            (store = RecordStore.openRecordStore(name, true)).addRecord(data, 0, data.length);
                            store.closeRecordStore();
                        } catch (Exception e) {}
                    }
                }
            }
            ((int[]) state[4])[27] = index;
            int points = ((int[]) state[4])[24] + 100;
            ((int[]) state[4])[24] = points;
            ((byte[]) state[24])[7] = 1;
        }
    }

    // Writes the non-empty piles and the game state to the quick or challenge save.
    public static final void saveGame(Object[] state) {
        // Nothing is written unless autosave is on and saving is enabled. prepareSave runs before
        // the piles are read.
        if (Settings.autoSave && !saveDisabled) {
            ((Game) state[12]).prepareSave();
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                CardPile[] piles = Game.piles;
                // The first pass counts the non-empty piles, because that count is the leading
                // byte loadGame uses to size its arrays.
                int used = 0;
                for (int i = 0; i < piles.length; i++) {
                    CardPile pile = piles[i];
                    if (pile.count > 0) {
                        used++;
                    }
                }
                out.writeByte(used);
                for (int i = 0; i < piles.length; i++) {
                    CardPile pile = piles[i];
                    int count;
                    if ((count = pile.count) > 0) {
                        // Each pile is written as its index, its card count, its open count and
                        // then its cards, all as single bytes. Because loadGame reads them with
                        // readByte, each value must fit in a signed byte, 0 to 127.
                        out.writeByte(i);
                        out.writeByte(count);
                        out.writeByte(piles[i].openCount);
                        // loadGame reads back exactly count cards, so getCards must return count
                        // entries.
                        int[] cards = piles[i].getCards();
                        for (int j = 0; j < cards.length; j++) {
                            out.writeByte(cards[j]);
                        }
                    }
                }
                ((Game) state[12]).writeState(out);
                // The trailing fields must stay in this order (game state, stateFlag, byte flag 4,
                // score, move count, extra data) because loadGame reads them in the same order.
                out.writeByte(stateFlag);
                out.writeBoolean(((byte[]) state[24])[4] != 0);
                out.writeInt(((Game) state[12]).score);
                out.writeInt(((Game) state[12]).moveCount);
                ((Game) state[12]).writeExtra(out);
                out.flush();
                out.close();
                // Free play and challenges use separate stores, so neither overwrites the other.
                // An IOException skips the save without any message.
                if (playMode == 0) {
                    saveRecord("sQuicDat", bytes.toByteArray(), 0);
                } else {
                    saveRecord("sChalDat", bytes.toByteArray(), 0);
                }
            } catch (IOException e) {
            }
        }
    }

    public static final boolean loadGame(Object[] state, Game game) {
        if (!Settings.autoSave) {
            return false;
        }
        byte[] data;
        if (playMode == 0) {
            data = loadRecordStore("sQuicDat");
        } else {
            data = loadRecordStore("sChalDat");
        }
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                byte pileCount;
                // The leading byte gives the number of saved piles. Each pile is rebuilt in a new
                // CardPile together with its original index.
                int[] indices = new int[pileCount = in.readByte()];
                CardPile[] piles = new CardPile[pileCount];
                for (int i = 0; i < pileCount; i++) {
                    indices[i] = in.readByte();
                    byte count = in.readByte();
                    piles[i] = new CardPile();
                    piles[i].setOpenCount(in.readByte());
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
                stateFlag = in.readByte();
                int flag = in.readBoolean() ? 1 : 0;
                ((byte[]) state[24])[4] = (byte) flag;
                game.score = in.readInt();
                game.moveCount = in.readInt();
                game.readExtra(in);
            } catch (IOException e) {
                return false;
            } finally {
                // On both success and failure, the stream is closed and the game state is reset to
                // 0.
                try {
                    in.close();
                    game.setState(0);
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
        if ((in = openData(((Game) state[12]).hintData)) != null) {
            try {
                byte count;
                // The data starts with a page count byte, followed by that many pages, each read
                // by the HintPage constructor.
                HintPage[] pages = new HintPage[count = in.readByte()];
                for (int i = 0; i < count; i++) {
                    pages[i] = new HintPage(in);
                }
                state[13] = pages;
                ((int[]) state[4])[0] = -1;
                ((int[]) state[4])[1] = 0;
            } catch (IOException e) {
            }
        }
    }
}
