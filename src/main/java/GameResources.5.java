/*
 * Screen painting, key handling and soft-key setup for the game canvas, all as static methods that
 * share one Object[] state array plus the static fields below. The array slots hold the board
 * (12), the page and footer menus (6, 5), a modal dialog menu (7), an int array of counters and
 * indices (4), byte flags (24), sprites (14–18) and strings (8–10, 19–23). paintScreen picks a
 * layout from lastState and paints the dialog last, so it sits on top. handleKey sends each key to
 * the dialog, the board or the page menu and keeps a bitmask of held keys. updateMenu sets the
 * soft keys for the same states, and showDialog/closeDialog create and remove the dialog in slot
 * 7.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Nothing here uses the canvas object except the static instance, whose height sizes and centres
 * the dialog in showDialog.
 */
public final class GameResources extends FullCanvas implements PlayerListener {
    private static Image bufferImage;
    private static String statusText;
    private static Image splashImage;
    private static Font font;
    private static boolean started;
    private static GameResources instance;
    /**
     * Bottom margin kept free of panels: panels are centred in the height above it, and the menu
     * button area in lastState 1 is half of it.
     */
    private static int footerHeight;
    private static String loadingText;
    private static byte[] resourceData;
    private static String[] textTable;
    public static int[] counts;
    /**
     * One bit per currentIndex, set by onSelect, so only indices 0–31 fit.
     */
    public static int doneMask;
    /**
     * Value 1 turns on the level bitmask, the HUD, the effect sprites and the reset of
     * challengeIndex; any other value resets quickDataSection instead.
     */
    public static int mode;
    /**
     * Chooses the layout in paintScreen, the key routing in handleKey and the soft keys in
     * updateMenu; 0 makes paintScreen return without drawing.
     */
    public static int lastState;
    public static boolean canContinue;
    public static boolean needsRedraw;
    public static int currentIndex;
    public static boolean hasExtraLayer;
    public static byte flagBits;
    /**
     * Holds 16 levels per int: level L is bit L % 16 of element L / 16, so level 21 sets bit 5 of
     * element 1.
     */
    public static int[] bitmask;
    public static int selectedLevel;
    /**
     * Selects the HUD: 0 or more is the time limit that scales the gauge, -1 shows the move
     * counter, and below -1 shows nothing.
     */
    public static int cursorY;
    /**
     * Value shown after the slash in the move counter; a negative value hides the counter.
     */
    public static int nextPageId;
    public static int quickDataSection;
    public static int challengeIndex;
    public static boolean dialogOpen;
    public static boolean hasExtraSprite;
    public static boolean inputLocked;
    public static Object[][] labelData;
    private static Style cursorExtraSprite;
    public static Style activeRoot;
    private static Style hintIcon;
    private static Style dialogSprite;
    private static Style badgeSprite;
    /**
     * Height of one stripe row; paintScreen rounds every striped panel height up to a whole number
     * of these.
     */
    public static int cellWidth;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Parallel to effectY, effectDelay and buttons for indices 0–19; a sprite is drawn only once
     * its delay is 0 or less.
     */
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectDelay;
    private static Style[] buttons;

    /**
     * Layers are drawn bottom to top: the board, the HUD, the state-specific panel, then the
     * dialog.
     */
    public static final void paintScreen(Object[] state, Graphics graphics) {
        int barY;

        if (lastState == 0) {
            return;
        }

        if (lastState == 1) {
            // The bar value passed to Board.paint: 16 or 17 in lastState 1 (17 when state[4][2] is
            // 3), 254 from lastState 3 up, otherwise 255.
            barY = 16;
            if (((int[]) state[4])[2] == 3) {
                barY = 17;
            }
        } else {
            barY = 255;
            if (lastState >= 3) {
                barY = 254;
            }
        }
        if (mode == 1 && lastState >= 5) {
            setBlinkFrame(currentIndex);
        }

        ((Board) state[12]).paint(graphics, ((byte[]) state[24])[5] != 0, barY);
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
                int i = ((Board) state[12]).moveCount, j = Board.elapsedTime;
                int width = dialogSprite.getWidth();

                // The HUD row sits one text line above the bottom edge, and h is the line height
                // used to centre icons vertically within that row.
                int x, y = screenHeight - Menu.lineHeight(labelData[1]), h = pageWidth(1);

                if (cursorY > -2) {
                    if (cursorY > -1) {
                        // Time gauge: frame 0..7 by elapsed share of the limit
                        int pos = (j << 3) / cursorY;
                        if (pos > 7) {
                            pos = 7;
                        }
                        hintIcon.setFrame(pos);
                        int timeWidth = hintIcon.getWidth();
                        // Centres the icon, an 8 px gap and the timer text together: with
                        // screenWidth 176, an icon width of 16 and a text width of 40, x = (176 −
                        // 16 − 40 − 8) / 2 = 56.
                        x = (screenWidth - width - textWidth("00:00") - 8) / 2;

                        if (selectedLevel == 5 || selectedLevel == 14) {
                            hintIcon.draw(graphics, x + hintIcon.anchorX(), y + (h - hintIcon.getHeight()) / 2);
                        } else {
                            hintIcon.draw(graphics, x + hintIcon.anchorX(), y + (h - hintIcon.getHeight()) / 2);
                        }
                        x += timeWidth + 8;
                        if (selectedLevel == 5 || selectedLevel == 14) {
                            drawTimer(graphics, labelData[1], j, x, y - dialogSprite.anchorY());
                        } else {
                            drawTimer(graphics, labelData[1], j, x, y - dialogSprite.anchorY());
                        }
                        x += textWidth("00:00");
                    } else {
                        if (nextPageId > -1) {
                            x = (screenWidth - width - textWidth("00/00") - 8) / 2;

                            if (selectedLevel == 5 || selectedLevel == 14) {
                                dialogSprite.draw(graphics, x + dialogSprite.anchorX(), y + (h - dialogSprite.getHeight()) / 2);
                            } else {
                                dialogSprite.draw(graphics, x + dialogSprite.anchorX(), y + (h - dialogSprite.getHeight()) / 2);
                            }
                            x += width + 8;

                            // A negative move count is shown as 0.
                            i = (i < 0) ? 0 : i;
                            if (selectedLevel == 5 || selectedLevel == 14) {
                                drawDigits(graphics, labelData[1], i, 2, x, y - dialogSprite.anchorY(), true);

                                // Advances past the two digit cells drawn by drawDigits before
                                // placing the slash.
                                x += textWidth("0") << 1;
                                drawText(graphics, "/", x, y - dialogSprite.anchorY(), 1);
                                x += textWidth("/");
                                drawDigits(graphics, labelData[1], nextPageId, 2, x, y - dialogSprite.anchorY(), true);
                            } else if (selectedLevel == 7 || selectedLevel == 23) {
                                drawDigits(graphics, labelData[1], i, 2, x, y - dialogSprite.anchorY(), true);

                                x += textWidth("0") << 1;
                                drawText(graphics, "/", x, y - dialogSprite.anchorY(), 1);
                                x += textWidth("/");
                                drawDigits(graphics, labelData[1], nextPageId, 2, x, y - dialogSprite.anchorY(), true);
                            } else {
                                drawDigits(graphics, labelData[1], i, 2, x, y - dialogSprite.anchorY(), true);

                                x += textWidth("0") << 1;
                                drawText(graphics, "/", x, y - dialogSprite.anchorY(), 1);
                                x += textWidth("/");
                                drawDigits(graphics, labelData[1], nextPageId, 2, x, y - dialogSprite.anchorY(), true);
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
            int lineH = pageWidth(1);
            // The panel is three text lines plus 62 and 31 px of fixed space; it is centred
            // vertically in the area above the footer.
            int h = lineH * 3 + 62 + 31;
            int y = (screenHeight - h - footerHeight) / 2;
            int x = ((int[]) state[4])[12];
            // Rounds up: with lineH 20 and cellWidth 16, h is 153, so 133 / 16 gives 8 rows with a
            // remainder, making 9 rows.
            int rows = (h - lineH) / cellWidth;
            if ((h - lineH) % cellWidth > 0) {
                rows++;
            }
            int y2 = y + lineH;

            // Even rows start at x − screenWidth and odd rows at screenWidth − x, so as
            // state[4][12] changes, alternate stripes slide in from opposite sides.
            for (int i = 0; i < rows; i++, y2 += cellWidth) {
                if (i % 2 == 0) {
                    fillStripe(graphics, x - screenWidth, y2, screenWidth);
                } else {
                    fillStripe(graphics, screenWidth - x, y2, screenWidth);
                }
            }

            ((Style) state[15]).draw(graphics, ((int[]) state[1])[0], ((int[]) state[1])[1]);
            ((Style) state[16]).draw(graphics, ((int[]) state[1])[2], ((int[]) state[1])[3]);
        } else if (lastState == 4) {
            int lineH = pageWidth(1);
            int h = lineH * 3 + 62 + 31;
            int y = (screenHeight - h - footerHeight) / 2;
            int x;
            fillBand(graphics, y);

            // The title comes from slot 9 or slot 10, depending on which side state[4][11]
            // selects.
            x = ((int[]) state[4])[20] >> 8;

            if (((int[]) state[4])[11] == 0) {
                drawText(graphics, ((String[]) state[9])[1], x, y, 1);
            } else {
                drawText(graphics, ((String[]) state[10])[1], x, y, 1);
            }
            int rows = (h - lineH) / cellWidth;
            if ((h - lineH) % cellWidth > 0) {
                rows++;
            }
            drawStripes(graphics, y + lineH, cellWidth * rows);
            // Both sprites are inset by state[4][14] from their screen edges, and the marker,
            // badge and labels below are placed relative to them.
            x = ((Style) state[15]).anchorX() + ((int[]) state[4])[14];
            int x0 = screenWidth - ((int[]) state[4])[14] - ((Style) state[16]).anchorX();
            int y0 = y + lineH + 62;

            ((Style) state[15]).draw(graphics, x, y0);
            ((Style) state[16]).draw(graphics, x0, y0);
            // Side 0 marks the left sprite and shows the state[18] badge only if bit 2 is
            // available and not yet in flagBits; the other side uses bit 1 and state[17].
            if (((int[]) state[4])[11] == 0) {
                drawLeft(graphics, ((int[]) state[4])[14] + ((Style) state[15]).anchorX(), y0);
                if ((flagBits & 2) == 0 && (Board.availableMask & 2) != 0) {
                    ((Style) state[18]).draw(graphics, x + 8 + ((Style) state[18]).anchorX() + ((Style) state[15]).getWidth(), y0);
                }
            } else {
                drawLeft(graphics, screenWidth - ((int[]) state[4])[14] - ((Style) state[16]).anchorX(), y0);
                if ((flagBits & 1) == 0 && (Board.availableMask & 1) != 0) {
                    ((Style) state[17]).draw(graphics, x0 - ((Style) state[17]).anchorX() - ((Style) state[16]).getWidth(), y0);
                }
            }
            Object[] font = labelData[1];

            // Each label is centred in a 38 px column starting at its sprite's inset, and the
            // label rows start 31 px below the sprites.
            Menu.drawString(font, graphics, ((String[]) state[8])[3], ((int[]) state[4])[14] + (38 - Menu.stringWidth(font, ((String[]) state[8])[3])) / 2, y0 + 31, Graphics.LEFT | Graphics.TOP);
            Menu.drawString(font, graphics, ((String[]) state[8])[3], screenWidth - ((int[]) state[4])[14] - (((Style) state[16]).anchorX() << 1) + (38 - Menu.stringWidth(font, ((String[]) state[8])[3])) / 2, y0 + 31, Graphics.LEFT | Graphics.TOP);
            y0 += Menu.lineHeight(font);
            Menu.drawString(font, graphics, ((String[]) state[9])[0], ((int[]) state[4])[14] + (38 - Menu.stringWidth(font, ((String[]) state[9])[0])) / 2, y0 + 31, Graphics.LEFT | Graphics.TOP);
            Menu.drawString(font, graphics, ((String[]) state[10])[0], screenWidth - ((int[]) state[4])[14] - (((Style) state[16]).anchorX() << 1) + (38 - Menu.stringWidth(font, ((String[]) state[10])[0])) / 2, y0 + 31, Graphics.LEFT | Graphics.TOP);
        }

        if (lastState == 1 && ((Menu) state[6]) != null) {
            int x = 0, y2;
            int move_height = 0;
            Menu mn = null;

            // The page menu's vertical position comes from Board.scrollY; the footer menu is drawn
            // only while that position is above the bottom edge.
            y2 = fixedFloor(Board.scrollY);
            if (y2 < screenHeight) {
                mn = ((Menu) state[5]);
            }
            // Integer percentage: a footer of 30 px gives a button area of 15 px.
            int button_height = 50 * footerHeight / 100;

            int item_thickness = pageWidth(1);
            if (mn != null) {
                int w = mn.contentWidth;
                int y1 = mn.contentHeight;

                y2 -= item_thickness;

                // If the scrolled position would start above the screen, the menu is centred
                // horizontally and anchored just above the footer instead.
                if (y2 < 0) {
                    x = (screenWidth - w) / 2;
                    y2 = screenHeight - y1 - footerHeight;
                }

                // The striped area covers the menu, one line and the button area, rounded up to
                // whole rows so the stripes tile cleanly.
                int rows = (y1 + button_height + item_thickness) / cellWidth;
                if ((y1 + button_height + item_thickness) % cellWidth > 0) {
                    rows++;
                }
                move_height = rows * cellWidth;
                int move_height0 = move_height + item_thickness + button_height;
                drawStripes(graphics, y2, move_height0);
                fillBand(graphics, y2);

                // Splits the rounding slack evenly above and below the menu content.
                int y3 = y2 + (move_height0 - move_height - item_thickness) / 2;

                if (mn != null) {
                    mn.paintAt(graphics, x + 36, y3 + item_thickness);
                }
            }

            // Draws the slot 19 string near the right edge and the slot 8 title centred, both on
            // the header line at y2.
            if (((String) state[19]) != null && mn != null) {
                int h = textWidth(((String) state[19]));
                x = screenWidth - h - 12 - 36 - 5;

                drawText(graphics, ((String) state[19]), x, y2, 1);

                h = textWidth(((String[]) state[8])[0]);
                x = (screenWidth - h) / 2;

                drawText(graphics, ((String[]) state[8])[0], x, y2, 1);

                // Paging arrows appear only when nothing is queued; bit 1 of state[4][3] shows the
                // left arrow and bit 2 the right arrow.
                if (!hasQueued() && Board.pagingMode != 0) {
                    int y3 = y2 + (pageWidth(1) - 24) / 2;

                    if ((((int[]) state[4])[3] & 1) > 0) {
                        drawDirection(graphics, 8, y3 + move_height / 2 - item_thickness / 2, (byte) 1);
                    }
                    if ((((int[]) state[4])[3] & 2) > 0) {
                        drawDirection(graphics, screenWidth - activeRoot.getWidth() - 8, y3 + move_height / 2 - item_thickness / 2, (byte) 0);
                    }
                }
            }
        } else {
            if (lastState == 5 || lastState == 6) {
                int lineH = pageWidth(1);
                // Three lines rounded up to whole rows: lineH 20 and cellWidth 16 give 60 / 16 ×
                // 16 = 48, plus 16 for the remainder, so 64.
                int m = lineH * 3 / cellWidth * cellWidth;
                if (lineH * 3 % cellWidth > 0) {
                    m += cellWidth;
                }
                fillBand(graphics, ((int[]) state[4])[19]);

                int y = ((int[]) state[4])[19] + lineH;
                pageWidth(1);

                drawStripes(graphics, y, m);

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
                        if (effectDelay[i] <= 0) {
                            buttons[i].draw(graphics, effectX[i], effectY[i]);
                        }
                    }
                }
            }
        }

        // Painted after everything else so the dialog covers the other layers.
        if (((Menu) state[7]) != null) {
            int m = 0, h = 0;

            int dialog_height = ((Menu) state[7]).contentHeight;
            // Round the dialog height up to whole stripe rows
            h = dialog_height / cellWidth * cellWidth;

            if (dialog_height % cellWidth > 0) {
                h += cellWidth;
            }

            // Centres the rounded stripe block on the dialog, so any extra height is split above
            // and below it.
            m = ((Menu) state[7]).top + (dialog_height - h) / 2;
            drawStripes(graphics, m, h);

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

        ((Menu) state[7]).configure(1, 2, 3);
        ((Menu) state[7]).setAlignment(2);

        ((Menu) state[7]).setFonts(labelData[1], labelData[1], labelData[1]);

        ((Menu) state[7]).setTitle(readString(titleId), (Style) null, 1);

        ((Menu) state[7]).setItem(0, 1, readString(option1Id), (Style) null, 0);
        ((Menu) state[7]).setItem(1, 1, readString(option2Id), (Style) null, 0);
        // The target height is half of the screen height left after two footer heights, but at
        // least four lines; measureHeight then gives the final height, which is centred
        // vertically.
        h = (instance.getHeight() - (footerHeight << 1)) / 2;
        h = Math.max(Menu.lineHeight(labelData[1]) << 2, h);
        h = ((Menu) state[7]).measureHeight(screenWidth, h);

        ((Menu) state[7]).setBounds(0, (instance.getHeight() - h) / 2, screenWidth, h);
        Sound.instance.play();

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
        int previousKeys;

        int loc0 = keyToDigit(keyCode);

        // The open dialog takes every key first; otherwise lastState 2 and page type 3 send keys
        // to the board, and lastState 1 pages through the state[13] entries.
        if (event == 0 || event == 2) {
            if (((Menu) state[7]) != null) {
                ((Menu) state[7]).keyEvent(keyCode, event);
            } else {
                if (lastState == 2) {
                    ((Board) state[12]).onKey(loc0, keyCode);
                } else {
                    if (lastState == 1) {
                        if (((int[]) state[4])[2] == 3) {
                            ((Board) state[12]).onKey(loc0, keyCode);
                        } else {
                            // True when page type 1 is showing its last entry.
                            boolean loc2 = ((int[]) state[4])[2] == 1 && ((int[]) state[4])[1] == ((SaveEntry[]) state[13]).length - 1;

                            // 53 moves forward on pages other than type 1, or on the last entry of
                            // a type-1 page; 54 moves forward within a type-1 page; 52 moves back
                            // within a type-1 page while the index is above 0.
                            if ((loc0 == 53 && (((int[]) state[4])[2] != 1 || loc2)) || (loc0 == 54 && ((int[]) state[4])[2] == 1 && ((int[]) state[4])[1] < ((SaveEntry[]) state[13]).length - 1)) {
                                ((int[]) state[4])[1]++;
                            } else {
                                if (loc0 == 52 && ((int[]) state[4])[1] > 0 && ((int[]) state[4])[2] == 1) {
                                    ((int[]) state[4])[1]--;
                                } else {
                                    ((Menu) state[6]).keyEvent(keyCode, event);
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
                    ((Menu) state[6]).keyEvent(keyCode, event);
                }
            }
        }

        if (event == 0 || event == 1) {
            // Bit of the held-down direction/fire key
            int bit = 0;
            // 48 starts the continue sequence when allowed; 50, 52, 53, 54 and 56 map to held-key
            // bits 4, 1, 16, 2 and 8, and any other value leaves bit 0 so the mask does not
            // change.
            switch (loc0) {
                case 48:
                    if (canContinue) {
                        ((int[]) state[4])[7] = 5;
                        Board.setDelay(300);

                        ((byte[]) state[24])[0] = 2;
                        ((byte[]) state[24])[4] = 1;

                        if (mode == 1) {
                            // For example, selectedLevel 21 sets bit 5 of bitmask[1].
                            bitmask[selectedLevel / 16] |= (1 << (selectedLevel % 16));
                        }
                    }
                    break;
                case 50:
                    bit = 4;
                    break;
                case 52:
                    bit = 1;
                    break;
                case 53:
                    bit = 16;
                    break;
                case 54:
                    bit = 2;
                    break;
                case 56:
                    bit = 8;
                    break;
                default:
                    break;
            }

            // A press ORs the bit into the held mask in state[4][5]; a release clears it.
            if (event == 0) {
                previousKeys = ((int[]) state[4])[5] | bit;
                ((int[]) state[4])[5] = previousKeys;
            } else {
                previousKeys = ((int[]) state[4])[5] & (~bit);
                ((int[]) state[4])[5] = previousKeys;
            }
        }
    }

    /**
     * Sprite frame 3 is shown for a side whose flagBits bit is already set or whose bit is missing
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

            if ((flagBits & 1) != 0 || (Board.availableMask & 1) == 0) {
                ((Style) state[15]).setFrame(3);
            }
            if ((flagBits & 2) != 0 || (Board.availableMask & 2) == 0) {
                ((Style) state[16]).setFrame(3);
            }
        }
    }

    /**
     * Marks currentIndex as done and finishes the board before showing the result.
     */
    public static final void onSelect(Object[] state) {
        ((int[]) state[4])[7] = 2;
        doneMask |= (1 << currentIndex);

        ((Board) state[12]).finish();

        // In cheat mode a record screen is tried first, and the result screen is shown only if
        // that returns false; the mode's pending index is then set to -1.
        if (ShuffleScreen.cheatMode) {
            if (!tryShowRecord(state, (Board) state[12])) {
                showResult(state, (Board) state[12], false);
            }
            if (mode == 1) {
                challengeIndex = -1;
            } else {
                quickDataSection = -1;
            }
        } else {
            showResult(state, (Board) state[12], false);
        }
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
                // 2; with hasExtraLayer it is key 11 and state[24][2] stays cleared.
                if (((byte[]) state[24])[3] != 0 && Board.phase == 2) {
                    if (hasExtraLayer) {
                        setSoftKey(11, 1);
                        break;
                    }
                    // The key from state[4][10] is offered only while flagBits is below
                    // availableMask, that is, while some available bit has not yet been used.
                    if (flagBits < Board.availableMask) {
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

}
