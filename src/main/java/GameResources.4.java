/*
 * Runs one tick of a game screen's phase machine, keeping its progress in static fields and in the
 * slots of a shared Object[] state. updateState first applies any pending transition stored in
 * slot 7 of the int[] at state[4]: it sets up the new phase, copies it into lastState and clears
 * the request. It then gathers elapsed time into ticks of at least 16 ms, capped at 333, and
 * advances the current phase, or feeds input to an open dialog instead. Phases 0 to 6 run from
 * choosing a start, through replaying entries, play, option choice and a result panel, to leaving.
 * The returned int is 0 unless a phase hands a code to the caller.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Holds the screen's shared state in static fields, so every call to updateState reads and writes
 * the same counters, masks and styles.
 */
public final class GameResources extends FullCanvas implements PlayerListener {
    private static String titleText;

    private static Image iconImage;

    private static Font font;

    private static boolean initialized;

    private static String statusText;

    private static String[] languageCodes;

    private static String[] languageNames;

    // Per-index statistics, updated when a result is shown
    public static int[] scores;
    /**
     * Incremented once per index each time the result phase is set up.
     */
    public static int[] counts;
    /**
     * Only in mode 0, gains 1 when the success flag in byte slot 4 of state[24] is set as the
     * result is shown.
     */
    public static int[] bests;
    /**
     * Gains Game.moveCount each time a result is shown.
     */
    public static int[] totals;
    /**
     * Gains 0 when flagBits is 0, 1 when it is 1 or 2, and 2 when it is 3 or more.
     */
    public static int[] categories;
    /**
     * Set to 1, never cleared here, when a mode-0 result with no flagBits follows a round where
     * Game.perfect was true.
     */
    public static int[] firstFlags;
    /**
     * Incremented in mode 1 each time a placement is accepted during play.
     */
    public static int[] bonuses;
    /**
     * Cleared when phase 6 is left after confirmation.
     */
    public static boolean dirty;
    /**
     * Bit per index, set once state 1 has run through all its entries
     */
    public static int doneMask;
    /**
     * Only 0 and 1 are tested here; mode 1 adds the scrolling text, placement checks and extra
     * dialogs during play.
     */
    public static int mode;
    /**
     * The phase the second switch advances; it only changes through the transition request in slot
     * 7 or when phase 6 resets it to 0.
     */
    public static int lastState;
    /**
     * When true, the next call rebuilds the menu through updateMenu and then clears the flag.
     */
    public static boolean needsRedraw;
    /**
     * Index into the per-index statistics arrays and the bit set in doneMask.
     */
    public static int currentIndex;
    /**
     * Set to true when an option is confirmed in phase 4.
     */
    public static boolean hasExtraLayer;
    /**
     * Bits 1 and 2 mark options already taken; each is checked against the matching bit of
     * Game.unlockedMask.
     */
    public static byte flagBits;
    /**
     * Packs 16 flags into each int: index 37 goes to word 37 / 16 = 2, bit 37 % 16 = 5.
     */
    public static int[] bitmask;
    public static int selectedIndex2;
    /**
     * Move limit checked in mode 1: -2 turns the check off, -1 skips the limit but still allows
     * placement, and 0 or more is compared with Game.moveCount.
     */
    public static int cursorY;
    /**
     * Section index used when all entries are done in mode 0; in cheat mode it is set to -1 after
     * use.
     */
    public static int quickDataSection;
    /**
     * Section index used instead of quickDataSection in mode 1; in cheat mode it is also set to -1
     * after use.
     */
    public static int challengeIndex;
    /**
     * Set once the result statistics for a round have been recorded.
     */
    public static boolean resultReady;
    /**
     * When true, option choice first runs the sliding animation of phase 3 and play keeps the two
     * styles' modes updated.
     */
    public static boolean hasExtraSprite;
    /**
     * Row 1 is searched with Menu.indexOf to fill slot 22 of state[4] for the option label.
     */
    public static Object[][] labelData;
    private static Style menuStyle;
    /**
     * Advanced every tick while phase 4 runs.
     */
    public static Style gameScreen;
    private static Style overlayStyle;
    /**
     * Used to work out the result block height in the result setup.
     */
    public static int cellWidth;
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Called once per frame with the elapsed time. It returns 1 for key code 9, 18 after all
     * entries finish, a nonzero Game step status when a round ends or status is not 3 or 4, 3 when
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
                    setBlinkFrame(currentIndex);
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
                    setBlinkFrame(currentIndex);
                    if (((byte[]) state[24])[0] > 0) {
                        tryStartSection(state,
                                (Game) state[12], false);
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

                    if ((flagBits & 1) == 0 && (Game.unlockedMask & 1) != 0) {
                        ((int[]) state[4])[11] = 0;
                        ((int[]) state[4])[22] = Menu
                                .indexOf(labelData[1],
                                        ((String[]) state[9])[1]);
                    } else if ((flagBits & 2) == 0 && (Game.unlockedMask & 2) != 0) {
                        ((int[]) state[4])[11] = 1;
                        ((int[]) state[4])[22] = Menu
                                .indexOf(labelData[1],
                                        ((String[]) state[10])[1]);
                    }
                    // Keeps slot 21 at 8 or more.
                    if (((int[]) state[4])[21] < 8) {
                        ((int[]) state[4])[21] = 8;
                    }
                    ((int[]) state[4])[20] = (8 << 8);
                    // The left frame follows the chosen option index in slot 11.
                    setLeftFrame(((int[]) state[4])[11]);
                    ((Style) state[15]).setState(currentIndex, 1,
                            true);
                    ((Style) state[16]).setState(currentIndex, 1, true);
                    // Each style whose option is taken or still locked is put in mode 3.
                    if ((flagBits & 1) != 0
                            || (Game.unlockedMask & 1) == 0) {
                        ((Style) state[15]).setMode(3);
                    }
                    if ((flagBits & 2) != 0
                            || (Game.unlockedMask & 2) == 0) {
                        ((Style) state[16]).setMode(3);
                    }
                    break;
                // Sets up the result panel from the bonus and messages, and records the round in
                // the per-index statistics.
                case 5:
                    int maxWidth = pageWidth(1);
                    // The block height is maxWidth * 3 cut down to a multiple of cellWidth plus
                    // one more cell. With maxWidth 50 and cellWidth 16: 150 / 16 = 9, 9 * 16 + 16
                    // = 160; it is 0 when maxWidth * 3 is under one cell.
                    int metricsHeight = (maxWidth * 3 / cellWidth * cellWidth + (maxWidth * 3 / cellWidth > 0 ? cellWidth : 0));

                    // Centers the block of height maxWidth + metricsHeight and then moves it one
                    // screen down so it can scroll in. With screenHeight 320: (320 - 210) / 2 +
                    // 320 = 375. Slot 17 keeps the same y shifted left by 8 for smooth motion.
                    int startY = (screenHeight - (maxWidth + metricsHeight))
                            / 2 + screenHeight;
                    ((int[]) state[4])[18] = startY;
                    ((int[]) state[4])[17] = ((int[]) state[4])[18] << 8;
                    ((int[]) state[4])[19] = ((int[]) state[4])[18];
                    ((int[]) state[4])[16] = Game.getBonus();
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
                            + " " + Game.getValue();
                    // Each statistic is accumulated at currentIndex, so every shown result counts
                    // once.
                    scores[currentIndex] += ((int[]) state[4])[16];
                    counts[currentIndex]++;
                    if (mode == 0) {
                        bests[currentIndex] += ((byte[]) state[24])[4] != 0 ? 1 : 0;
                    }
                    totals[currentIndex] += Game.moveCount;
                    // Example: flagBits 2 adds 1, flagBits 3 adds 2.
                    categories[currentIndex] += (flagBits == 0) ? 0 : flagBits < 3 ? 1 : 2;
                    if (flagBits == 0 && mode == 0) {
                        if (Game.perfect) {
                            firstFlags[currentIndex] = 1;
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
                // Picks phase 1 when the bit for the game's level is clear in doneMask, else phase
                // 2. With level 3 and doneMask 0b0101, bit 3 is clear, so the result is 1.
                case 0: {
                    int set = 2;
                    // Enter state 1 while the level's bit in doneMask is clear
                    if ((doneMask & 1 << ((Game) state[12])
                            .level) == 0) {
                        set = 1;
                    }
                    ((int[]) state[4])[7] = set;
                    break;
                }
                // Replays saved entries: slot 0 is the entry last shown, slot 1 the target, and
                // the game and menu advance by the clamped step.
                case 1: {
                	 ((Game) state[12]).step(step);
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
                        ((Game) state[12]).refresh();
                        // Moving past the last entry ends replay: the section starts, the index is
                        // marked done and 18 is returned.
                        if (((int[]) state[4])[1] >= ((SaveEntry[]) state[13]).length) {
                            // All entries done: start the section
                            int sec = quickDataSection;
                            // Mode 1 uses challengeIndex as its section; mode 0 uses
                            // quickDataSection.
                            if (mode == 1) {
                                sec = challengeIndex;
                            }

                            // In cheat mode, saved progress is loaded only when currentIndex
                            // equals the section, and the section starts normally if that fails;
                            // the || means loadProgress is not called when the indices differ.
                            if (ShuffleScreen.cheatMode) {
                                if (currentIndex != sec || !loadProgress(state, (Game) state[12])) {
                                    tryStartSection(state,
                                            (Game) state[12], false);
                                }
                            } else {
                                tryStartSection(state,
                                        (Game) state[12], false);
                            }
                            // Clears the index just used, so it applies once.
                            if (ShuffleScreen.cheatMode) {
                                if (mode == 1) {
                                    challengeIndex = -1;
                                } else {
                                    quickDataSection = -1;
                                }
                            }
                            ((int[]) state[4])[7] = 2;
                            // Sets this index's bit in doneMask.
                            doneMask |= 1 << currentIndex;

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
                                ((Game) state[12]).refresh();
                                // Each replayed entry is drawn in order, so the state after the
                                // loop matches replaying from the start.
                                drawItemList(state);
                            } while (((int[]) state[4])[1] != ((int[]) state[4])[0]);

                        }
                        // The menu is rebuilt on the next call after the entries change.
                        needsRedraw = true;
                        break;
                    }
                    // The hold flag is set in input mode 1 when the shown entry's code is -1 and
                    // nothing is queued, in mode 2 when nothing is queued, and never otherwise.
                    boolean isKdown = false;
                    switch (((int[]) state[4])[2]) {
                        case 1:
                            isKdown = (((SaveEntry[]) state[13])[((int[]) state[4])[0]].code == -1 && !hasQueued());
                            break;
                        case 2:
                            isKdown = !hasQueued();
                            break;
                        default:
                            break;
                    }
                    ((byte[]) state[24])[1] = (byte) (isKdown ? 1 : 0);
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
                    int status = ((Game) state[12]).step(delta);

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
                                ((Game) state[12]).setAnim(0);
                            }
                            // The key in slot 10 opens option choice, but only while flagBits is
                            // below Game.unlockedMask; with the extra sprite it goes through the
                            // slide in phase 3, otherwise straight to phase 4.
                            if (((int[]) state[4])[6] == ((int[]) state[4])[10]
                                    && (lastState == 2 && flagBits < Game.unlockedMask)) {
                                if (hasExtraSprite) {
                                    ((int[]) state[4])[7] = 3;
                                } else {
                                    ((int[]) state[4])[7] = 4;
                                }
                                resetInput(state);
                                needsRedraw = true;
                                // Pending view work is flushed under the current level name, then
                                // the selection and board are reset.
                                if (Game.view.pending > 0) {
                                    Game.view.flush(Game.levelNames[Game.levelIndex],
                                            Game.view.pending);
                                    setSelected(0);
                                    ((Game) state[12]).resetBoard();
                                }

                                ((Game) state[12]).setAnim(0);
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
                        // place at selectedIndex2 and no lines or queued work remain.
                        if (((byte[]) state[24])[4] == 0
                                && ((Game) state[12]).canPlace(selectedIndex2)
                                && !hasPendingLines()
                                && !hasQueued()) {
                            // cursorY -2 skips this block entirely.
                            if (cursorY > -2) {
                                // When the limit is set and exceeded, a dialog opens instead of
                                // accepting the placement; index 16 also sets cursorY to -1 so the
                                // limit test is skipped afterward.
                                if (cursorY > -1 && Game.moveCount > cursorY) {

                                    if (selectedIndex2 == 16) {
                                        cursorY = -1;
                                    }
                                    showDialog(state,
                                            3145730, ((int[]) state[4])[15],
                                            3145733);
                                    ((int[]) state[4])[9] = 1;
                                } else {
                                    // Records the placed index in bitmask, flags success and
                                    // counts a bonus for currentIndex.
                                    bitmask[selectedIndex2 / 16] |= 1 << (selectedIndex2
                                            % 16);
                                    ((byte[]) state[24])[4] = 1;
                                    bonuses[currentIndex]++;
                                    // A drop result other than 5 also opens a dialog with slot 9
                                    // set to 1.
                                    int count = ((Game) state[12]).drop(false);
                                    resetInput(state);
                                    if (count != 5) {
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
                                ((byte[]) state[24])[4] = (byte) (((Game) state[12])
                                        .drop(false) == 5 ? 1 : 0);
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
                    // The style modes are applied again each tick, since flagBits or the unlock
                    // mask may change during play.
                    if (hasExtraSprite) {
                        if ((flagBits & 1) != 0
                                || (Game.unlockedMask & 1) == 0) {
                            ((Style) state[15]).setMode(3);
                        }
                        if ((flagBits & 2) != 0
                                || (Game.unlockedMask & 2) == 0) {
                            ((Style) state[16]).setMode(3);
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
                                && (flagBits & 2) == 0
                                && (Game.unlockedMask & 2) != 0) {
                            ((int[]) state[4])[11] = 1;
                            ((int[]) state[4])[22] = Menu
                                    .indexOf(labelData[1],
                                            ((String[]) state[10])[1]);
                        } else if ((flagBits & 1) == 0
                                && (Game.unlockedMask & 1) != 0) {
                            ((int[]) state[4])[11] = 0;
                            ((int[]) state[4])[22] = Menu
                                    .indexOf(labelData[1],
                                            ((String[]) state[9])[1]);
                        }
                        ((int[]) state[4])[20] = (8 << 8);
                        ((int[]) state[4])[23] = 0;
                        setLeftFrame(((int[]) state[4])[11]);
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
                            hasExtraLayer = true;
                            ((Game) state[12])
                                    .setSelection(((int[]) state[4])[11]);
                            ((int[]) state[4])[7] = 2;
                            resetInput(state);
                        }

                    }
                    // The game screen style advances every tick in this phase, even after a
                    // choice.
                    gameScreen.advance(step);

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
                        boolean anyi = ((byte[]) state[24])[6] != 0
                                || ((byte[]) state[24])[7] != 0;
                        // Result flag 1 restarts the section and goes back to phase 0; with
                        // achievements it sets slot 26 to 2 and returns 0, and otherwise it falls
                        // through to the particle update.
                        if  (((byte[]) state[24])[0] == 1) {
                            dirty = false;
                            restartSection(state);
                            lastState = 0;
                            if (anyi) {
                                ((int[]) state[4])[26] = 2;
                                return 0;
                            }
                        } else {
                            // Any other flag goes back to phase 0 and returns 3, or sets slot 26
                            // to 1 and returns 0 when achievements are flagged.
                            dirty = false;
                            lastState = 0;
                            if (anyi) {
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
                    // cursorY to -2 so it is not asked again.
                    if ((((int[]) state[4])[5] & 0x10) != 0 || ((int[]) state[4])[6] == 2) {

                        // The limit is tested again here, because this path can be reached after a
                        // placement as well as after a limit dialog.
                        if (cursorY > -1 && Game.moveCount > cursorY) {
                            cursorY = -2;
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

}
