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
