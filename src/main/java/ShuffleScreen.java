/*
 * Runs the menu and game pages of a card game on behalf of a GameScreen framework, which calls
 * back into it by page number to update, paint, route keys, build menus and run commands. Page 11
 * is forwarded to the game state in GameResources, page 14 to a ScreenManager panel, page 15 to a
 * MenuCursor challenge list and page 16 to a scrolling stats view. A shared Object[] state is
 * handed to GameResources at construction, and most progress lives in static GameResources fields
 * that saveState and loadState write to and read from the "shufdata" record. The expected order is
 * construction, which loads progress, then setFramework, then loadStep for group 0 starting at
 * step 0, before any update, paint or key call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Callbacks are keyed by page, command or group numbers chosen by the framework; pages this class
 * does not know fall through to defaults that do nothing or return neutral values.
 */
public final class ShuffleScreen implements GameListener {

   /**
    * Twenty-five shared slots, registered with GameResources in the constructor. Slot 4 holds an
    * int array read for score reporting, slot 24 a byte array of flags, and slot 12 is tested
    * after a challenge starts.
    */
   private Object[] state;
   /**
    * Set only by setFramework; updateScreen, handleCommand 12, setPageMode, drawLoading and
    * fillItems for page 2 all call into it, so setFramework must run first.
    */
   private GameScreen framework;
   private DCShuffle game;
   /**
    * The menu last passed to onEnter; handleCommand reads its selectedIndex and values, so
    * commands rely on onEnter having run for the current page.
    */
   private Menu currentPage;
   /**
    * Set by requestBack and consumed by the next updateScreen, which then returns 9 once.
    */
   private boolean backRequested;
   /**
    * Set by markReload; the next updateScreen clears it and replays page music, or on page 11 may
    * return 7 instead.
    */
   private boolean reloadPending;
   /**
    * Created in loadStep step 0, so pages 14 to 16 need that step before they are updated, painted
    * or entered.
    */
   private MenuCursor challengeMenu;
   private ScreenManager menuPanel;
   private Object[] menuState;
   /**
    * Id of the music last passed to startPlayer, or -1 when none is playing; -1 forces
    * playPageMusic to start music on its next call.
    */
   private int lastMusic = -1;
   /**
    * 0 or another value picked on the settings menu; selects the game page music and is the first
    * int in the saved record.
    */
   private int musicChoice;
   /**
    * Starts false, so the first page 13 update returns a code and the next one calls setPhase(1);
    * the two outcomes alternate.
    */
   private boolean toggleOn;
   /**
    * Once set by unlock, saveState writes nothing and settings row 12 becomes visible.
    */
   private boolean unlocked;
   /**
    * Kept in step with byte 7 of state[24]; set when a score is sent and cleared when page 13
    * reports it or clearSentFlag runs.
    */
   private boolean sentFlag = false;
   /**
    * Returned by page 13 when no score was sent; resetReturnCode sets it to -2.
    */
   private int returnCode;
   /**
    * Mode passed to setPageMode; testCondition compares it with 6 and 7.
    */
   private int pageMode;
   /**
    * True when GameResources has no string at index 10; changes the row layout of the selection
    * lists and enables saving games in progress.
    */
   public static boolean cheatMode;
   /**
    * Text ids for rows 0 to 2 of pages 9 and 40 in addItemText.
    */
   private static int[] labelIds = new int[] {
      2949125, 2949126, 2883588
   };
   /**
    * Six title ids, used in order by buildPage for its pages and by addItemText for rows 0 to 5 of
    * page 29.
    */
   private int[] titleIds = new int[] {
      2752515, 2752516, 2818049, 2883585, 2883586, 3014672
   };

   /**
    * Sixteen ids, one per currentIndex from 0 to 15, the same count as the per-game arrays saved
    * by saveState; label swaps the first entry for the entry of the current index.
    */
   private static final int[] gameTextIdsA = new int[] {
      3211264, 3407872, 3604480, 3866624, 4063232, 4259840, 4456448, 4653056, 4849664, 5046272, 5242880, 5505024, 5701632, 5898240, 6094848, 6291456
   };


   /**
    * Second text id for each of the 16 selections, swapped in by label the same way as
    * gameTextIdsA.
    */
   private static final int[] gameTextIdsB = new int[] {
      3276800, 3473408, 3670016, 3932160, 4128768, 4325376, 4521984, 4718592, 4915200, 5111808, 5308416, 5570560, 5767168, 5963776, 6160384, 6356992
   };

   /**
    * setState must run before loadState, since loading and the later listener setup work on the
    * same shared array.
    */
   public ShuffleScreen(DCShuffle game) {
      this.game = game;
      state = new Object[25];
      GameResources.setState(state);
      loadState();
      lastMusic = -1;
      // Decided once per construction; every later check of cheatMode reads this static.
      cheatMode = GameResources.getString(10) == null;
   }

   /**
    * Besides storing the framework, registers it with GameResources as the listener for the shared
    * state.
    */
   public final void setFramework(GameScreen screen) {
      framework = screen;
      GameResources.setListener(state, screen);
   }

   /**
    * Clearing lastMusic makes the music for the current page start again when updateScreen handles
    * the reload.
    */
   public final void markReload() {
      reloadPending = true;
      lastMusic = -1;
   }

   /**
    * Called each frame with the time elapsed. Returns -1 when nothing needs reporting, 0 after a
    * score is sent, 9 on a back request, and otherwise the code passed on from the page handler,
    * such as 7, -2, 22, 23, 25 or 4.
    */
   public final int updateScreen(int page, Menu menu, int elapsed) {
      // a pending score result is reported before any page handling
      if (((int[]) state[4])[27] != -1) {
         ((int[]) state[4])[27] = -1;
         // The pending score is taken and cleared. Example: 100 pending and flag 6 set with a
         // bonus of 50 sends 150 to addScore, then clears flag 6.
         int score = ((int[]) state[4])[24];
         ((int[]) state[4])[24] = 0;
         if (((byte[]) state[24])[6] != 0) {
            score += ((int[]) state[4])[25];
            ((byte[]) state[24])[6] = 0;
         }

         // Result 18, sentFlag and byte 7 are set together so page 13 later returns the value in
         // slot 26 of the int array instead of returnCode.
         framework.setResult(18);
         sentFlag = true;
         ((byte[]) state[24])[7] = 1;
         framework.addScore(score);
         framework.saveFramework();
         return 0;
      } else {
         int result;
         // A bonus flagged without a pending score is sent alone, with the same result and flags
         // as a full score report.
         if (((byte[]) state[24])[6] != 0) {
            ((byte[]) state[24])[6] = 0;
            framework.addScore(((int[]) state[4])[25]);
            framework.saveFramework();
            framework.setResult(18);
            sentFlag = true;
            ((byte[]) state[24])[7] = 1;
            return 0;
         } else {
            // A full redraw is forced on every page except 11. On page 11 it is forced only when
            // dialogOpen is set or stage is not 2.
            if (page != 11 || GameResources.dialogOpen || GameResources.lastState != 2) {
               ((byte[]) state[24])[5] = 1;
            }

            // A back request wins over reload and page handling for this frame; those run on the
            // next update.
            if (backRequested) {
               backRequested = false;
               framework.setResult(0);
               return 9;
            } else {
               if (reloadPending) {
                  reloadPending = false;
                  // On page 11 the reload is not finished until stage is at least 3 or the board
                  // is ready. reloadPending has already been cleared, so playPageMusic and flip are
                  // skipped for this request.
                  if (page == 11) {
                     if (GameResources.lastState < 3 && !GameResources.gameFinished) {
                        return 7;
                     }
                  }

                  // Runs only when the reload was not held back on page 11 above.
                  playPageMusic(page);
                  // On a reload at stage 3, an extra sprite is cancelled through onCancel.
                  if (GameResources.hasExtraSprite && GameResources.lastState == 3) {
                     GameResources.onCancel(state);
                  }
               }

               switch (page) {
                  case 11:
                     // Results from updateState: 1 returns 7 and 2 returns -2. The second test for
                     // 2 can never match. Result 3 saves and returns -2. Result 4, or a save
                     // requested elsewhere, saves and clears that request.
                     if ((result = GameResources.updateState(state, elapsed)) == 1) {
                        return 7;
                     } else if (result == 2) {
                        return -2;
                     } else if (result == 2) {
                        return result;
                     } else if (result != 4 && !GameResources.resultReady) {
                        if (result == 3) {
                           saveState();
                           return -2;
                        }
                        break;
                     }

                     saveState();
                     GameResources.resultReady = false;
                     break;
                  case 12:
                  case 17:
                  case 18:
                  case 19:
                  case 20:
                  default:
                     break;
                  // With toggleOn false, the update sets result -2 and returns a code; with
                  // toggleOn true, it starts phase 1 and returns -1.
                  case 13:
                     if (toggleOn) {
                        toggleOn = false;
                        game.setPhase(1);
                     } else {
                        toggleOn = true;
                        framework.setResult(-2);
                        if (sentFlag) {
                           sentFlag = false;
                           ((byte[]) state[24])[7] = 0;
                           // A sent score is reported once: sentFlag and byte 7 are cleared so the
                           // next report falls back to returnCode.
                           return ((int[]) state[4])[26];
                        }

                        return returnCode;
                     }
                     break;
                  case 14:
                     // Result 23 is passed back; result 25 starts the game picked on the panel
                     // before being passed back. Other results return -1.
                     if ((result = menuPanel.update(elapsed)) == 23) {
                        return result;
                     } else {
                        if (result == 25) {
                           GameResources.currentIndex = menuPanel.selectedGame;
                           GameResources.startGame(state);
                           return result;
                        }
                        break;
                     }
                  case 15:
                     // Result 23 is passed straight back. Result 22 commits the challenge menu
                     // level to the shared state first.
                     if ((result = challengeMenu.update(elapsed)) == 23) {
                        return result;
                     } else {
                        if (result == 22) {
                           GameResources.selectedChallenge = MenuCursor.selectedIndex;
                           GameResources.startGame(state);
                           // A challenge whose game has no class starts nothing.
                           if (state[12] != null) {
                              return result;
                           }
                        }
                        break;
                     }
                  case 16:
                     // Only result 4 from the scroll view is passed back; page 16 otherwise
                     // returns -1.
                     if ((result = GameResources.updateScroll(menuState, elapsed)) == 4) {
                        return result;
                     }
               }

               // Reached by every page whose handler has nothing to report, including unknown
               // pages.
               return -1;
            }
         }
      }
   }

   /**
    * Pages 11, 14, 15 and 16 paint their own content; others paint nothing here. Any exception
    * while painting is printed and the frame continues.
    */
   public final void drawOverlay(int page, Menu menu, Graphics g) {
      try {
         switch (page) {
            case 11:
               GameResources.paintScreen(state, g);
               break;
            case 14:
               menuPanel.paint(g);
               return;
            case 15:
               challengeMenu.paintMenu(g);
               return;
            case 16:
               GameResources.drawScroll(menuState, g);
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Sets up the entered page, then chooses music and records the menu that handleCommand will
    * read.
    */
   public final void onEnter(int fromPage, int page, Menu menu) {
      switch (page) {
         // The game page puts its soft keys up again whenever it is entered.
         case 11:
            GameResources.needsRedraw = true;
            break;
         // Page 14 falls through into the page 15 case, so selecting the menu panel also resets
         // the challenge menu.
         case 14:
            menuPanel.show(GameResources.currentIndex);
         case 15:
            challengeMenu.enter();
            break;
         case 16:
            // Stats are filled for indexes 1 and 17 before a redraw is requested for the scroll
            // view.
            GameResources.populateStats(menuState, 1);
            GameResources.populateStats(menuState, 17);
            GameResources.requestRedraw(menuState);
      }

      // The music is chosen again for every page change, including pages that have no case above.
      playPageMusic(page);
      currentPage = menu;
   }

   /**
    * Keys go to the handler of the same four pages that updateScreen and drawOverlay serve; other
    * pages ignore them.
    */
   public final void onKey(int page, Menu menu, int keyCode, int type) {
      switch (page) {
         case 11:
            GameResources.handleKey(state, keyCode, type);
            break;
         case 14:
            menuPanel.handleKey(keyCode, type);
            break;
         case 15:
            challengeMenu.handleKeyEvent(keyCode, type);
            break;
         case 16:
            GameResources.handleStatsKey(menuState, keyCode, type);
      }

   }

   /**
    * Condition 18 holds only when page mode is 6, and condition 21 only when page mode is 7.
    * Conditions 19 and 20 always hold.
    */
   public final boolean testCondition(int condition) {
      switch (condition) {
         case 18:
            return pageMode == 6;
         case 19:
         case 20:
            return true;
         case 21:
            return pageMode == 7;
         default:
            return false;
      }
   }

   /**
    * Modal menus, types 4 and 5, get a plain white background (RGB 0xFFFFFF); all others get
    * backdrop 0 across the full canvas before the menu paints on top.
    */
   public final void drawItem(int page, Graphics g, Menu menu) {
      if (isModalPage(menu)) {
         g.setColor(16777215);
         g.fillRect(0, 0, GameResources.getCanvasWidth(), GameResources.getScreenHeight());
      } else {
         Backdrop.get(0).paint(g, 0, 0, GameResources.getCanvasWidth(), GameResources.getScreenHeight());
      }

      menu.paint(g);
   }

   /**
    * Runs a menu command. Commands 5, 12, 13 and 24 read currentPage, so they need onEnter to have
    * run for the page that sent them.
    */
   public final void handleCommand(int page, int command) {
      switch (command) {
         case 5:
            // With cheat mode on, row 0 of the list is the remembered savedChallenge entry, so
            // every other row is shifted by one. Example: row 3 sets level 2.
            if (currentPage.selectedIndex == 0 && cheatMode) {
               GameResources.selectedChallenge = GameResources.savedChallenge;
            } else {
               GameResources.selectedChallenge = currentPage.selectedIndex - 1;
               if (cheatMode) {
                  // Picking a real row clears the remembered savedChallenge entry.
                  GameResources.savedChallenge = -1;
               }
            }

            GameResources.startGame(state);
            return;
         case 10:
            // Command 10 only resets focus; command 20 also clears usedOptions first.
            GameResources.resetFocus(state);
            return;
         case 11:
            return;
         case 12:
            GameResources.setVolume(currentPage.values[2]);
            // The chosen volume is played once on sound 524288 before the settings are saved.
            GameResources.startPlayer(524288, 1);
            framework.saveSettings();
            return;
         case 13:
            // The chosen music value stays in memory until the next saveState writes it.
            musicChoice = currentPage.values[3];
            break;
         case 14:
            return;
         case 15:
            // While resetPending is set, loadStep skips loadResources; setPageMode clears it for
            // any mode other than 8.
            GameResources.resetPending = true;
            return;
         case 16:
            // The entry is remembered in savedChallenge in mode 1 and in savedGameType
            // otherwise. isItemVisible reads these for page 3 and page 2 row 0.
            GameResources.newDeal(state);
            if (GameResources.mode == 1) {
               GameResources.savedChallenge = GameResources.selectedChallenge;
            } else {
               GameResources.savedGameType = GameResources.currentIndex;
            }

            return;
         case 17:
            // With cheat mode on, onSelect is used when the slot for the current mode is filled,
            // and restartGame when it is empty. Without cheat mode, restartGame is always used.
            if (cheatMode) {
               int slot = GameResources.savedGameType;
               if (GameResources.mode == 1) {
                  slot = GameResources.savedChallenge;
               }

               if (slot != -1) {
                  GameResources.onSelect(state);
               } else {
                  GameResources.restartGame(state);
               }
            } else {
               GameResources.restartGame(state);
            }

            // One bit per selected index is set in hintsSeenMask. Indexes 0 to 31 each map to their
            // own bit; a larger shift would wrap, since Java masks the shift count.
            GameResources.hintsSeenMask |= 1 << GameResources.currentIndex;
            return;
         case 18:
            // Progress is saved before byte 0 of state[24] is set, to 1 for command 18 and to 2
            // for command 19.
            saveState();
            ((byte[]) state[24])[0] = 1;
            return;
         case 19:
            saveState();
            ((byte[]) state[24])[0] = 2;
            return;
         case 20:
            GameResources.usedOptions = 0;
            GameResources.resetFocus(state);
            break;
         case 21:
            // The game in progress is saved only in cheat mode at stage 2, 3 or 4, and its slot is
            // remembered per mode as in command 16; progress is saved in all cases.
            if (cheatMode && GameResources.lastState > 1 && GameResources.lastState < 5) {
               GameResources.saveGame(state);
               if (GameResources.mode == 1) {
                  GameResources.savedChallenge = GameResources.selectedChallenge;
               } else {
                  GameResources.savedGameType = GameResources.currentIndex;
               }
            }

            saveState();
            return;
         case 24:
            // Same row offset as command 5, but for the selection, using savedGameType.
            if (currentPage.selectedIndex == 0 && cheatMode) {
               GameResources.currentIndex = GameResources.savedGameType;
            } else {
               GameResources.currentIndex = currentPage.selectedIndex - 1;
               if (cheatMode) {
                  GameResources.savedGameType = -1;
               }
            }

            GameResources.startGame(state);
      }

   }

   public final void onScreenClosed(int page) {
   }

   /**
    * Maps a text id to the string shown for it.
    */
   public final String label(int page, int textId, int index) {
      // Some text ids are replaced before lookup. 3211264 and 3276800 are the first entries of
      // gameTextIdsA and gameTextIdsB, and each is replaced by the entry for the current selection.
      // currentIndex must stay within 0 to 15, or the lookup goes out of bounds.
      if (textId == 3014670) {
         // 3014670 is always replaced; 1769473 is replaced only when cheat mode is off.
         textId = 2621445;
      } else if (textId == 1769473 && !cheatMode) {
         textId = 2949121;
      } else if (textId == 3211264) {
         textId = gameTextIdsA[GameResources.currentIndex];
      } else if (textId == 3276800) {
         textId = gameTextIdsB[GameResources.currentIndex];
      }

      // Ten ids get a suffix after lookup, the same text buildPage writes for page 32; the suffix
      // ".\\n" is a period, a backslash and the letter n. Other ids are read unchanged.
      return textId == 6881291 ? (new StringBuffer()).append(GameResources.readString(6881291)).append(":").toString() :
             (textId == 6881292 ? (new StringBuffer()).append(GameResources.readString(6881292)).append(".\\n").toString() :
              (textId == 6881293 ? (new StringBuffer()).append(GameResources.readString(6881293)).append(":").toString() :
               (textId == 6881294 ? (new StringBuffer()).append(GameResources.readString(6881294)).append(".\\n").toString() :
                (textId == 6881295 ? (new StringBuffer()).append(GameResources.readString(6881295)).append(":").toString() :
                 (textId == 6946816 ? (new StringBuffer()).append(GameResources.readString(6946816)).append(".\\n").toString() :
                  (textId == 6946817 ? (new StringBuffer()).append(GameResources.readString(6946817)).append(":").toString() :
                   (textId == 6946818 ? (new StringBuffer()).append(GameResources.readString(6946818)).append(".\\n").toString() :
                    (textId == 6946819 ? (new StringBuffer()).append(GameResources.readString(6946819)).append(":").toString() :
                     (textId == 6946820 ? (new StringBuffer()).append(GameResources.readString(6946820)).append(".").toString() : GameResources.readString(textId))))))))));
   }

   public final void onLeave(int group) {
   }

   /**
    * Music is started only when it differs from the last music started, so lastMusic = -1 forces
    * the next call to start it. Pages with no music stop the player every time.
    */
   private void playPageMusic(int page) {
      // -1 stands for no music; pages not listed below keep it and stop the player.
      int music = -1;
      // Example: going from page 3 to page 14 keeps music 393216, so nothing restarts; going to
      // page 11 with musicChoice 0 starts 262144.
      switch (page) {
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 14:
         case 15:
         case 16:
            music = 393216;
            break;
         case 11:
            // Pages 11 and 19 use musicChoice: 0 gives 262144, and any other value gives 327680.
            music = musicChoice == 0 ? 262144 : 327680;
            break;
         case 19:
            music = musicChoice == 0 ? 262144 : 327680;
      }

      if (music == -1) {
         GameResources.stopPlayer();
      } else if (music != lastMusic) {
         GameResources.startPlayer(music, -1);
      }

      // Stored even when it is -1, so after a stop the next page with music always starts it.
      lastMusic = music;
   }

   /**
    * Phase 0 sets the fonts of page 2 from the framework; phase 2 fills the values and optional
    * rows of page 0. Other phases and pages are left as they are.
    */
   public final void fillItems(int page, Menu menu, int phase) {
      if (phase == 0) {
         switch (page) {
            case 2:
               Object[][] fonts = framework.getFonts();
               menu.setFonts(fonts[0], fonts[1], fonts[2]);
               break;
            default:
         }
      } else if (phase == 2) {
         int volume = GameResources.getVolume();
         switch (page) {
            case 0:
               // Values 2 and 3 show the current volume and music choice, the same slots that
               // commands 12 and 13 read back.
               menu.values[2] = volume;
               menu.values[3] = musicChoice;
               // Rows 6 to 12 are rebuilt on each fill. A row that isVisible rejects is written
               // with kind -1 and null text and style instead of its real entry.
               if (isItemVisible(0, 7)) {
                  Style style = new Style(Style.load(new int[] {
                     2097180, 2097160, -1
                  }, true), false);
                  menu.setEntry(7, 0, GameResources.readString(3014667), style, 17);
               } else {
                  menu.setEntry(7, -1, (String)null, (Style)null, 17);
               }

               if (isItemVisible(0, 6)) {
                  Style style = new Style(Style.load(new int[] {
                     2097177, 2097163, -1
                  }, true), false);
                  menu.setEntry(6, 0, GameResources.readString(3145728), style, 16);
               } else {
                  menu.setEntry(6, -1, (String)null, (Style)null, 16);
               }

               if (isItemVisible(0, 9)) {
                  Style style = new Style(Style.load(new int[] {
                     2097170, 2097164, -1
                  }, true), false);
                  menu.setEntry(9, 0, GameResources.readString(3014669), style, 19);
               } else {
                  menu.setEntry(9, -1, (String)null, (Style)null, 19);
               }

               if (isItemVisible(0, 11)) {
                  Style style = new Style(Style.load(new int[] {
                     2097170, 2097164, -1
                  }, true), false);
                  menu.setEntry(11, 0, GameResources.readString(6684675), style, 19);
               } else {
                  menu.setEntry(11, -1, (String)null, (Style)null, 19);
               }

               if (isItemVisible(0, 10)) {
                  Style style = new Style(Style.load(new int[] {
                     2097180, 2097160, -1
                  }, true), false);
                  menu.setEntry(10, 0, GameResources.readString(6684676), style, 18);
               } else {
                  menu.setEntry(10, -1, (String)null, (Style)null, 18);
               }

               if (isItemVisible(0, 8)) {
                  Style style = new Style(Style.load(new int[] {
                     2097180, 2097160, -1
                  }, true), false);
                  menu.setEntry(8, 0, GameResources.readString(3014668), style, 18);
               } else {
                  menu.setEntry(8, -1, (String)null, (Style)null, 18);
               }

               if (isItemVisible(0, 12)) {
                  // Unlike the other rows, this label is fixed text, not read from the string
                  // resources.
                  menu.setEntry(12, 0, "Reset Cheats", new Style(Style.load(new int[] {
                                             2097180, 2097160, -1
                                          }, true), false), 20);
               } else {
                  menu.setEntry(12, -1, (String)null, (Style)null, 20);
               }

               // Lays the menu out again, keeping the current selection and scroll position.
               menu.layout(menu.selectedIndex, menu.scrollY, false);
               break;
            default:
         }
      }
   }

   // persists the shuffle progress to the "shufdata" record
   private void saveState() {
      // Nothing is written while unlocked; resetState then changes memory only.
      if (!unlocked) {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         try {
            out.writeInt(musicChoice);
            out.writeInt(GameResources.hintsSeenMask);
            out.writeInt(GameResources.challengesWon[0]);
            out.writeInt(GameResources.challengesWon[1]);
            out.writeInt(GameResources.selectedChallenge);
            out.writeInt(GameResources.currentIndex);
            out.writeInt(GameResources.savedGameType);
            out.writeInt(GameResources.savedChallenge);
            // Record layout: 8 header ints, then 7 ints for each of the 16 games, 120 ints or 480
            // bytes in all. loadState reads them back in the same order.
            int index = 0;

            while(true) {
               if (index >= 16) {
                  out.close();
                  // The record is written only after all 120 ints; an IOException before this
                  // point leaves the stored record as it was.
                  GameResources.saveRecord("shufdata", bytes.toByteArray(), 0);
                  return;
               }

               out.writeInt(GameResources.scores[index]);
               out.writeInt(GameResources.counts[index]);
               out.writeInt(GameResources.wins[index]);
               out.writeInt(GameResources.totals[index]);
               out.writeInt(GameResources.categories[index]);
               out.writeInt(GameResources.perfectFlags[index]);
               out.writeInt(GameResources.challengeWins[index]);
               ++index;
            }
         } catch (IOException e) {
         }
      }

   }

   private void loadState() {
      byte[] data;
      // With no stored record, resetState sets defaults and writes them, so later loads find a
      // record.
      if ((data = GameResources.loadRecordStore("shufdata")) != null) {
         try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            musicChoice = in.readInt();
            GameResources.hintsSeenMask = in.readInt();
            GameResources.challengesWon[0] = in.readInt();
            GameResources.challengesWon[1] = in.readInt();
            GameResources.selectedChallenge = in.readInt();
            GameResources.currentIndex = in.readInt();
            GameResources.savedGameType = in.readInt();
            GameResources.savedChallenge = in.readInt();
            // The challenge menu cursor starts on the saved challenge.
            MenuCursor.selectedIndex = GameResources.selectedChallenge;
            int index = 0;

            // If the record ends early, the IOException stops the loop; fields read so far keep
            // their new values and the rest keep what they held.
            while(true) {
               if (index >= 16) {
                  return;
               }

               GameResources.scores[index] = in.readInt();
               GameResources.counts[index] = in.readInt();
               GameResources.wins[index] = in.readInt();
               GameResources.totals[index] = in.readInt();
               GameResources.categories[index] = in.readInt();
               GameResources.perfectFlags[index] = in.readInt();
               GameResources.challengeWins[index] = in.readInt();
               ++index;
            }
         } catch (IOException e) {
         }
      } else {
         resetState();
      }
   }

   public final boolean acceptsInput(int page) {
      return true;
   }

   public final boolean isVisible(int page) {
      return true;
   }

   public final void addTextItem(int page, Menu menu, int type) {
      menu.setLayout(type);
   }

   /**
    * Only group 0 has a load sequence, of 32 steps; loadStep is called for each. Other groups
    * report 0 steps.
    */
   public final int loadStepCount(int group) {
      byte steps = 0;
      switch (group) {
         case 0:
            steps = 32;
      }

      return steps;
   }

   public final int keyMode(int page) {
      return 0;
   }

   /**
    * Sets the bounds of a menu. Example: a 240 by 320 canvas with a 20 pixel footer gives a type
    * 11, id 1 menu the box x 12, y 16, width 216, height 284.
    */
   public final void layoutRow(int page, Menu menu) {
      int width = GameResources.getCanvasWidth();
      int height = GameResources.getScreenHeight();
      int x = 0;
      int y;
      if (menu.type == 11 && menu.menuId == 1) {
         x = 12;
         y = 16;
         width -= 24;
         height = height - 16 - GameResources.getFooterHeight();
      } else {
         y = 0;
         if (isModalPage(menu)) {
            int areaWidth = GameResources.getCanvasWidth();
            int areaHeight = GameResources.getScreenHeight() - GameResources.getFooterHeight();
            width = menu.fitWidth(areaWidth);
            height = menu.measure(width, areaHeight);
            // Centres a modal menu in the area above the footer; the shift applies to the whole
            // difference. Example: area 240 by 300, width 200, height 120 gives x 20, y 90.
            x = areaWidth - width >> 1;
            y = areaHeight - height >> 1;
         }
      }

      menu.setBounds(x, y, width, height);
   }

   public final int keyAlign(int page) {
      return 75;
   }

   public final boolean keepsGroup(int group, int otherGroup) {
      return false;
   }

   /**
    * Runs one step of group 0 loading; other groups do nothing.
    */
   public final void loadStep(int group, int step) {
      switch (group) {
         case 0:
            if (!GameResources.resetPending) {
               GameResources.loadResources(state, step);
            }

            // The panels and menu state are created only in step 0, so every later step needs a
            // step 0 call before it.
            if (step == 0) {
               menuPanel = new ScreenManager(state);
               challengeMenu = new MenuCursor();
               menuState = new Object[5];
               GameResources.initScroll(menuState);
            }

            // Every step, step 0 included, is passed to the panel, the challenge menu labels and
            // the stats, so each builds its part at the same pace.
            menuPanel.loadStep(step);
            challengeMenu.buildLabels(step);
            GameResources.populateStats(menuState, step);
         default:
      }
   }

   /**
    * Percent and group numbers are passed on unchanged; only percent reaches the framework panel.
    */
   public final void drawLoading(Graphics g, int percent, int fromGroup, int toGroup) {
      framework.drawPanel(g, percent);
   }

   /**
    * For page 0, row 12 is shown only when unlocked. Rows 8 to 11 need stage 2 and tier below 3;
    * 8 and 9 need mode 0, and 10 and 11 need mode 1. Row 0 in pages 2 and 3 needs cheat mode and
    * a remembered slot. Any case not listed returns true.
    */
   private boolean isItemVisible(int page, int item) {
      switch (page) {
         case 0:
            if (item == 1) {
               return false;
            } else if (item == 2) {
               return true;
            } else if (item == 4) {
               return false;
            } else if (item == 3) {
               return true;
            } else if (item == 8) {
               return GameResources.mode == 0 && GameResources.lastState == 2 && Board.phase < 3;
            } else if (item == 9) {
               return GameResources.mode == 0 && GameResources.lastState == 2 && Board.phase < 3;
            } else if (item == 10) {
               return GameResources.mode == 1 && GameResources.lastState == 2 && Board.phase < 3;
            } else if (item == 11) {
               return GameResources.mode == 1 && GameResources.lastState == 2 && Board.phase < 3;
            } else if (item == 6) {
               // Exactly one of rows 6 and 7 is shown: row 7 at stage 1, row 6 at any other stage.
               return GameResources.lastState != 1;
            } else if (item == 7) {
               return GameResources.lastState == 1;
            } else if (item == 12) {
               return unlocked;
            }
            break;
         case 2:
            if (item == 0) {
               // Row 0 is the remembered entry; it appears only when a slot was saved, matching
               // the row offset in commands 5 and 24.
               return cheatMode && GameResources.savedGameType > -1;
            }

            if (item == 1 || item == 2 || item == 3 || item == 4 || item == 5 || item == 6 || item == 7 || item == 8 || item == 9 || item == 10 || item == 11 || item == 12 || item == 13 || item == 14 || item == 16 || item == 15) {
               return true;
            }
            break;
         case 3:
            if (item == 0) {
               return cheatMode && GameResources.savedChallenge > -1;
            }
            break;
         case 4:
            if (item == 3 || item == 4 || item == 5 || item == 2) {
               return true;
            }
            break;
         case 13:
            if (item == 3 || item == 2 || item == 2) {
               return true;
            }
      }

      return true;
   }

   /**
    * The menu is set up with the framework's id, count and flags as given; only buildPage replaces
    * them for some pages.
    */
   public final void setOption(int page, Menu menu, int id, int count, int flags) {
      menu.init(id, count, flags);
   }

   public final void setPage(int page, Menu menu, String text, Style style, int anchor) {
      // Text is passed only when there is no style, and the style itself may be null.
      menu.setTitle(style == null ? text : null, style, anchor);
   }

   public final void setPage(int page, Menu menu, String text, Image image, int anchor) {
      // Text is passed only when there is no image.
      menu.setTitle(image == null ? text : null, image, anchor);
   }

   public final void setMenuSoftKey(Menu menu, int value, int index) {
      menu.softKeys[index] = value;
   }

   /**
    * Rows rejected by isItemVisible are not added at all. A style picks the styled overload of
    * setEntry; otherwise the image overload is used.
    */
   public final void addListItem(int page, Menu menu, int item, int kind, String text, Style style, Image[] images, int action) {
      if (isItemVisible(page, item)) {
         if (style != null) {
            menu.setEntry(item, kind, text, style, action);
         } else {
            menu.setEntry(item, kind, text, images, action);
         }
      }
   }

   /**
    * The image overload is used only when both styles are null; a single style picks the styled
    * overload.
    */
   public final void addDoubleItem(int page, Menu menu, int item, String text, Style style, Image[] images, String[] choices, Style choiceStyle, Image[] choiceImages, int action) {
      if (isItemVisible(page, item)) {
         if (style == null && choiceStyle == null) {
            menu.setRow(item, text, images, choices, choiceImages, action);
         } else {
            menu.setRow(item, text, style, choices, choiceStyle, action);
         }
      }
   }

   /**
    * Adds a range row from value and max, styled or with images, only when isItemVisible allows
    * the row.
    */
   public final void addValueItem(int page, Menu menu, int item, String text, Style style, Image[] images, int value, int max, int action) {
      if (isItemVisible(page, item)) {
         if (style != null) {
            menu.setRange(item, text, style, value, max, action);
         } else {
            menu.setRange(item, text, images, value, max, action);
         }
      }
   }

   /**
    * Unlike the other add methods, text fields are added without checking isItemVisible.
    */
   public final void addMenuItem(int page, Menu menu, int item, int kind, String label, String text, Style style, Image[] images, int maxLength, int action) {
      if (style != null) {
         menu.setField(item, kind, label, text, style, maxLength, action);
      } else {
         menu.setField(item, kind, label, text, images, maxLength, action);
      }
   }

   private static boolean isModalPage(Menu menu) {
      return menu.type == 4 || menu.type == 5;
   }

   public final void onSoftKey(int page, int event) {
   }

   /**
    * When loading starts, music stops and lastMusic is cleared so the page shown afterwards starts
    * its own music.
    */
   public final void onLoading(int page, int group, boolean loading) {
      if (loading) {
         GameResources.stopPlayer();
         lastMusic = -1;
      }

   }

   /**
    * Clears sentFlag and its byte in state[24] together, so page 13 returns returnCode on its next
    * report.
    */
   public final void clearSentFlag() {
      sentFlag = false;
      ((byte[]) state[24])[7] = 0;
   }

   /**
    * After this, page 13 returns -2 when no score was sent.
    */
   public final void resetReturnCode() {
      returnCode = -2;
   }

   /**
    * Pages 28, 32, 33, 34, 35 and 55 are built here with fixed entry counts and text, ignoring the
    * count given. Each title comes from titleIds in order, centred with Graphics.HCENTER.
    */
   public final void buildPage(int page, Menu menu, int id, int count, int flags) {
      if (page == 28) {
         menu.init(id, 1, flags);
         menu.setTitle(GameResources.readString(titleIds[0]), (Style)null, Graphics.HCENTER);
         menu.setEntry(0, 1, GameResources.readString(2686976), (Image[])null, -1);
      } else if (page == 32) {
         menu.init(id, 10, flags);
         menu.setTitle(GameResources.readString(titleIds[1]), (Style)null, Graphics.HCENTER);
         // Entries 0 to 9 use the same ids and suffixes that label rewrites, so both routes give
         // the same text.
         menu.setEntry(0, 1, (new StringBuffer()).append(GameResources.readString(6881291)).append(":").toString(), (Image[])null, -1);
         menu.setEntry(1, 1, (new StringBuffer()).append(GameResources.readString(6881292)).append(".\\n").toString(), (Image[])null, -1);
         menu.setEntry(2, 1, (new StringBuffer()).append(GameResources.readString(6881293)).append(":").toString(), (Image[])null, -1);
         menu.setEntry(3, 1, (new StringBuffer()).append(GameResources.readString(6881294)).append(".\\n").toString(), (Image[])null, -1);
         menu.setEntry(4, 1, (new StringBuffer()).append(GameResources.readString(6881295)).append(":").toString(), (Image[])null, -1);
         menu.setEntry(5, 1, (new StringBuffer()).append(GameResources.readString(6946816)).append(".\\n").toString(), (Image[])null, -1);
         menu.setEntry(6, 1, (new StringBuffer()).append(GameResources.readString(6946817)).append(":").toString(), (Image[])null, -1);
         menu.setEntry(7, 1, (new StringBuffer()).append(GameResources.readString(6946818)).append(".\\n").toString(), (Image[])null, -1);
         menu.setEntry(8, 1, (new StringBuffer()).append(GameResources.readString(6946819)).append(":").toString(), (Image[])null, -1);
         menu.setEntry(9, 1, (new StringBuffer()).append(GameResources.readString(6946820)).append(".").toString(), (Image[])null, -1);
      } else if (page == 33) {
         menu.init(id, 1, flags);
         menu.setTitle(GameResources.readString(titleIds[2]), (Style)null, Graphics.HCENTER);
         menu.setEntry(0, 1, GameResources.readString(2818048), (Image[])null, -1);
      } else if (page == 34) {
         menu.init(id, 1, flags);
         menu.setTitle(GameResources.readString(titleIds[3]), (Style)null, Graphics.HCENTER);
         menu.setEntry(0, 1, GameResources.readString(2883584), (Image[])null, -1);
      } else if (page == 35) {
         // Entries are grouped by game: a heading ending in a colon, several text lines, then an
         // empty entry before the next group.
         menu.init(id, 91, flags);
         menu.setTitle(GameResources.readString(titleIds[4]), (Style)null, Graphics.HCENTER);
         menu.setEntry(0, 1, (new StringBuffer()).append(GameResources.readString(3145734)).append(":").toString(), (Image[])null, -1);
         menu.setEntry(1, 1, GameResources.readString(3276801), (Image[])null, -1);
         menu.setEntry(2, 1, GameResources.readString(3342336), (Image[])null, -1);
         menu.setEntry(3, 1, GameResources.readString(3342337), (Image[])null, -1);
         menu.setEntry(4, 1, GameResources.readString(3342338), (Image[])null, -1);
         menu.setEntry(5, 1, "", (Image[])null, -1);
         menu.setEntry(6, 1, (new StringBuffer()).append(GameResources.readString(3342339)).append(":").toString(), (Image[])null, -1);
         menu.setEntry(7, 1, GameResources.readString(3473409), (Image[])null, -1);
         menu.setEntry(8, 1, GameResources.readString(3538944), (Image[])null, -1);
         menu.setEntry(9, 1, GameResources.readString(3538945), (Image[])null, -1);
         menu.setEntry(10, 1, GameResources.readString(3538946), (Image[])null, -1);
         menu.setEntry(11, 1, "", (Image[])null, -1);
         menu.setEntry(12, 1, (new StringBuffer()).append(GameResources.readString(3538947)).append(":").toString(), (Image[])null, -1);
         menu.setEntry(13, 1, GameResources.readString(3670017), (Image[])null, -1);
         menu.setEntry(14, 1, GameResources.readString(3735552), (Image[])null, -1);
         menu.setEntry(15, 1, GameResources.readString(3735553), (Image[])null, -1);
         menu.setEntry(16, 1, GameResources.readString(3735554), (Image[])null, -1);
         menu.setEntry(17, 1, "", (Image[])null, -1);
         menu.setEntry(18, 1, (new StringBuffer()).append(GameResources.readString(3801088)).append(":").toString(), (Image[])null, -1);
         menu.setEntry(19, 1, GameResources.readString(3932161), (Image[])null, -1);
         menu.setEntry(20, 1, GameResources.readString(3932162), (Image[])null, -1);
         menu.setEntry(21, 1, GameResources.readString(3932163), (Image[])null, -1);
         menu.setEntry(22, 1, "", (Image[])null, -1);
         menu.setEntry(23, 1, (new StringBuffer()).append(GameResources.readString(3997696)).append(":").toString(), (Image[])null, -1);
         menu.setEntry(24, 1, GameResources.readString(4128769), (Image[])null, -1);
         menu.setEntry(25, 1, GameResources.readString(4128770), (Image[])null, -1);
         menu.setEntry(26, 1, GameResources.readString(4194304), (Image[])null, -1);
         menu.setEntry(27, 1, GameResources.readString(4194305), (Image[])null, -1);
         menu.setEntry(28, 1, "", (Image[])null, -1);
         menu.setEntry(29, 1, (new StringBuffer()).append(GameResources.readString(4194306)).append(":").toString(), (Image[])null, -1);
         menu.setEntry(30, 1, GameResources.readString(4325377), (Image[])null, -1);
         menu.setEntry(31, 1, GameResources.readString(4390912), (Image[])null, -1);
         menu.setEntry(32, 1, GameResources.readString(4390913), (Image[])null, -1);
         menu.setEntry(33, 1, "", (Image[])null, -1);
         menu.setEntry(34, 1, (new StringBuffer()).append(GameResources.readString(4390914)).append(":").toString(), (Image[])null, -1);
         menu.setEntry(35, 1, GameResources.readString(4521985), (Image[])null, -1);
         menu.setEntry(36, 1, GameResources.readString(4587520), (Image[])null, -1);
         menu.setEntry(37, 1, GameResources.readString(4587521), (Image[])null, -1);
         menu.setEntry(38, 1, GameResources.readString(4587522), (Image[])null, -1);
         menu.setEntry(39, 1, "", (Image[])null, -1);
         menu.setEntry(40, 1, (new StringBuffer()).append(GameResources.readString(4587523)).append(":").toString(), (Image[])null, -1);
         menu.setEntry(41, 1, GameResources.readString(4718593), (Image[])null, -1);
         menu.setEntry(42, 1, GameResources.readString(4784128), (Image[])null, -1);
         menu.setEntry(43, 1, GameResources.readString(4784129), (Image[])null, -1);
         menu.setEntry(44, 1, "", (Image[])null, -1);
         menu.setEntry(45, 1, (new StringBuffer()).append(GameResources.readString(4784130)).append(":").toString(), (Image[])null, -1);
         menu.setEntry(46, 1, GameResources.readString(4915201), (Image[])null, -1);
         menu.setEntry(47, 1, GameResources.readString(4915202), (Image[])null, -1);
         menu.setEntry(48, 1, GameResources.readString(4980736), (Image[])null, -1);
         menu.setEntry(49, 1, "", (Image[])null, -1);
         menu.setEntry(50, 1, (new StringBuffer()).append(GameResources.readString(4980737)).append(":").toString(), (Image[])null, -1);
         menu.setEntry(51, 1, GameResources.readString(5111809), (Image[])null, -1);
         menu.setEntry(52, 1, GameResources.readString(5177344), (Image[])null, -1);
         menu.setEntry(53, 1, GameResources.readString(5177345), (Image[])null, -1);
         menu.setEntry(54, 1, GameResources.readString(5177346), (Image[])null, -1);
         menu.setEntry(55, 1, GameResources.readString(5177347), (Image[])null, -1);
         menu.setEntry(56, 1, "", (Image[])null, -1);
         menu.setEntry(57, 1, (new StringBuffer()).append(GameResources.readString(5177348)).append(":").toString(), (Image[])null, -1);
         menu.setEntry(58, 1, GameResources.readString(5308417), (Image[])null, -1);
         menu.setEntry(59, 1, GameResources.readString(5373952), (Image[])null, -1);
         menu.setEntry(60, 1, GameResources.readString(5373953), (Image[])null, -1);
         menu.setEntry(61, 1, GameResources.readString(5373954), (Image[])null, -1);
         menu.setEntry(62, 1, GameResources.readString(5439488), (Image[])null, -1);
         menu.setEntry(63, 1, "", (Image[])null, -1);
         menu.setEntry(64, 1, (new StringBuffer()).append(GameResources.readString(5439489)).append(":").toString(), (Image[])null, -1);
         menu.setEntry(65, 1, GameResources.readString(5570561), (Image[])null, -1);
         menu.setEntry(66, 1, GameResources.readString(5636096), (Image[])null, -1);
         menu.setEntry(67, 1, GameResources.readString(5636097), (Image[])null, -1);
         menu.setEntry(68, 1, "", (Image[])null, -1);
         menu.setEntry(69, 1, (new StringBuffer()).append(GameResources.readString(5636098)).append(":").toString(), (Image[])null, -1);
         menu.setEntry(70, 1, GameResources.readString(5767169), (Image[])null, -1);
         menu.setEntry(71, 1, GameResources.readString(5832704), (Image[])null, -1);
         menu.setEntry(72, 1, GameResources.readString(5832705), (Image[])null, -1);
         menu.setEntry(73, 1, GameResources.readString(5832706), (Image[])null, -1);
         menu.setEntry(74, 1, "", (Image[])null, -1);
         menu.setEntry(75, 1, (new StringBuffer()).append(GameResources.readString(5832707)).append(":").toString(), (Image[])null, -1);
         menu.setEntry(76, 1, GameResources.readString(5963777), (Image[])null, -1);
         menu.setEntry(77, 1, GameResources.readString(5963778), (Image[])null, -1);
         menu.setEntry(78, 1, GameResources.readString(6029312), (Image[])null, -1);
         menu.setEntry(79, 1, GameResources.readString(6029313), (Image[])null, -1);
         menu.setEntry(80, 1, "", (Image[])null, -1);
         menu.setEntry(81, 1, (new StringBuffer()).append(GameResources.readString(6029314)).append(":").toString(), (Image[])null, -1);
         menu.setEntry(82, 1, GameResources.readString(6160385), (Image[])null, -1);
         menu.setEntry(83, 1, GameResources.readString(6160386), (Image[])null, -1);
         menu.setEntry(84, 1, GameResources.readString(6225920), (Image[])null, -1);
         menu.setEntry(85, 1, "", (Image[])null, -1);
         menu.setEntry(86, 1, (new StringBuffer()).append(GameResources.readString(6225921)).append(":").toString(), (Image[])null, -1);
         menu.setEntry(87, 1, GameResources.readString(6356993), (Image[])null, -1);
         menu.setEntry(88, 1, GameResources.readString(6356994), (Image[])null, -1);
         menu.setEntry(89, 1, GameResources.readString(6422528), (Image[])null, -1);
      } else if (page == 55) {
         menu.init(id, 1, flags);
         menu.setTitle(GameResources.readString(titleIds[5]), (Style)null, Graphics.HCENTER);
         menu.setEntry(0, 1, GameResources.readString(3080192), (Image[])null, -1);
      } else {
         // Any other page is set up with the framework's own count.
         menu.init(id, count, flags);
      }

   }

   public static void setLayout(Menu menu, int type) {
      menu.setLayout(type);
   }

   public final void requestBack() {
      backRequested = true;
   }

   public final void addItemText(int page, Menu menu, int item, int kind, String text, Style style, Image[] images, int action) {
      // Pages 9 and 40 get the same text: rows 0 to 2 come from labelIds, row 2 also gets its own
      // style, and rows 3 and 4 are dropped.
      if (page == 9) {
         switch (item) {
            case 0:
               text = GameResources.readString(labelIds[0]);
               break;
            case 1:
               text = GameResources.readString(labelIds[1]);
               break;
            case 2:
               text = GameResources.readString(labelIds[2]);
               style = new Style(Style.load(new int[] {
                  2097172, 2097159
               }, true), true);
               break;
            case 3:
            case 4:
               return;
         }
      } else if (page == 40) {
         switch (item) {
            case 0:
               text = GameResources.readString(labelIds[0]);
               break;
            case 1:
               text = GameResources.readString(labelIds[1]);
               break;
            case 2:
               text = GameResources.readString(labelIds[2]);
               style = new Style(Style.load(new int[] {
                  2097172, 2097159
               }, true), true);
               break;
            case 3:
            case 4:
               return;
         }
      }

      // Checked on its own, after the page 9 and 40 block; rows 0 to 5 take their text from
      // titleIds and rows 6 and 7 are dropped.
      if (page == 29) {
         switch (item) {
            case 0:
               text = GameResources.readString(titleIds[0]);
               break;
            case 1:
               text = GameResources.readString(titleIds[1]);
               break;
            case 2:
               text = GameResources.readString(titleIds[2]);
               break;
            case 3:
               text = GameResources.readString(titleIds[3]);
               break;
            case 4:
               text = GameResources.readString(titleIds[4]);
               break;
            case 5:
               text = GameResources.readString(titleIds[5]);
               break;
            case 6:
            case 7:
               return;
         }
      }

      // Chooses the overload the same way as addListItem, but with no visibility check.
      if (style != null) {
         menu.setEntry(item, kind, text, style, action);
      } else {
         menu.setEntry(item, kind, text, images, action);
      }

   }

   public static void addLabelStatic(Menu menu, String text, Style style, int anchor) {
      menu.setTitle(style == null ? text : null, style, anchor);
   }

   public static void addImageStatic(Menu menu, String text, Image image, int anchor) {
      menu.setTitle(image == null ? text : null, image, anchor);
   }

   /**
    * Clears all progress to defaults, with -1 meaning no saved slot, then saves; while unlocked
    * only memory changes.
    */
   public final void resetState() {
      GameResources.hintsSeenMask = 0;
      GameResources.challengesWon[0] = 0;
      GameResources.challengesWon[1] = 0;
      GameResources.selectedChallenge = 0;
      GameResources.currentIndex = 0;
      GameResources.savedGameType = -1;
      GameResources.savedChallenge = -1;
      // Keeps the challenge menu cursor on challenge 0, matching selectedChallenge.
      MenuCursor.selectedIndex = GameResources.selectedChallenge;

      for(int index = 0; index < 16; ++index) {
         GameResources.scores[index] = 0;
         GameResources.counts[index] = 0;
         GameResources.wins[index] = 0;
         GameResources.totals[index] = 0;
         GameResources.categories[index] = 0;
         GameResources.perfectFlags[index] = 0;
         GameResources.challengeWins[index] = 0;
      }

      saveState();
   }

   /**
    * Blocks saving in this class and sets the GameResources flag saveDisabled.
    */
   public final void unlock() {
      unlocked = true;
      GameResources.saveDisabled = true;
   }

   public static String achievementTitle(int id) {
      return GameResources.achievementTitle(id);
   }

   public static String achievementDescription(int id) {
      return GameResources.achievementDescription(id);
   }

   /**
    * Example: mode 6 sets GameResources.mode to 0 and mode 7 to 1, both resetting selection and
    * the reset request; mode 8 keeps them and only updates fonts and pageMode.
    */
   public final void setPageMode(int mode) {
      GameResources.setFonts(framework.getFonts());
      pageMode = mode;
      if (mode != 8) {
         GameResources.currentIndex = 0;
         GameResources.mode = mode == 6 ? 0 : 1;
         GameResources.selectedChallenge = 0;
         MenuCursor.selectedIndex = 0;
         GameResources.resetPending = false;
      }

   }

   public static int achievementIconIndex(int id) {
      return GameResources.achievementIconIndex(id);
   }

   /**
    * Returns the GameResources array itself, not a copy.
    */
   public static int[] achievementIds() {
      return GameResources.achievementIds;
   }
}
