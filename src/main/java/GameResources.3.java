/*
 * Builds and lays out a statistics table, and resets state for another screen, all through a
 * shared Object[] state whose slots hold arrays of different types. populateStats works by mode:
 * mode 0 puts a title in state[4] and sixteen labels in state[2], mode 1 writes seven text lines
 * for each of sixteen entries into the string table at state[3], and mode 17 measures that table
 * and stores its geometry in the int array at state[1]. Mode 17 measures the strings in state[3],
 * so mode 1 must run first. setState overwrites several of these slots with fresh arrays and a
 * Menu.
 */
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.media.PlayerListener;

public final class GameResources extends FullCanvas implements PlayerListener
{
    private static Font font;

    private static boolean enabled;

    private static GameResources instance;

    private static int footerHeight;

    private static String[][] strings;
    public static int[] scores;
    public static int[] counts;
    public static int[] bests;
    public static int[] totals;
    public static int[] categories;
    public static int[] bonuses;

    private static Resource resource;

    public static int cellHeight;
    public static int cellWidth;
    public static int screenHeight;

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
                ((String[][])state[3])[1][i] = readString(6946822) + " " + (bests[i] + bonuses[i]);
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
        ((int[])state[1])[12] = cellWidth + 8;
        // The column width starts at cellWidth + 8 and only grows, ending as the widest of the 16
        // by 7 strings.
        for (int i = 0; i < 16; ++i) {
            for (int j = 0; j < 7; ++j) {
                final int width = textWidth(((String[][])state[3])[j][i]);
                if (width > ((int[])state[1])[12]) {
                    ((int[])state[1])[12] = width;
                }
            }
        }
        ((int[])state[1])[13] = pageWidth(1);
        ((int[])state[1])[14] = ((int[])state[1])[13];
        ((int[])state[1])[6] = ((int[])state[1])[14] * 8 + 16;
        // The footer height is subtracted so the table is never placed behind it.
        int available = screenHeight - footerHeight;
        // The table body is eight lines of height state[1][14] plus 16 pixels. One more line is
        // added before comparing with the available height.
        if (((int[])state[1])[6] + ((int[])state[1])[14] > available) {
            // Table does not fit: use the available height and enable scrolling
            ((int[])state[1])[5] = available / cellHeight - 1;
            ((int[])state[1])[5] *= cellHeight;
            ((int[])state[1])[4] = (available - (((int[])state[1])[5] + ((int[])state[1])[14])) / 2;
            ((int[])state[1])[7] = ((int[])state[1])[5] - 48 - ((int[])state[1])[14] - 8;
            ((int[])state[1])[7] /= ((int[])state[1])[14];
            ((int[])state[1])[7] *= ((int[])state[1])[14];
            ((int[])state[1])[8] = ((int[])state[1])[4] + ((int[])state[1])[13] + ((int[])state[1])[14] + 24;
        } else {
            // Round the table height up to whole cells and center it
            ((int[])state[1])[5] = ((int[])state[1])[6] / cellHeight;
            // The height is rounded up to whole cells and then given one extra cell. For example,
            // a height of 100 with cellHeight 16 gives 6, then 7 after the remainder of 4, then 8,
            // which is 128 pixels.
            if (((int[])state[1])[6] % cellHeight > 0) {
                ++((int[])state[1])[5];
            }
            ++((int[])state[1])[5];
            ((int[])state[1])[5] *= cellHeight;
            ((int[])state[1])[4] = (available - (((int[])state[1])[5] + ((int[])state[1])[14])) / 2;
            // If the top offset plus the table height still fits inside the rounded box, the spare
            // cell is removed and the top offset is recomputed.
            if (((int[])state[1])[4] + ((int[])state[1])[6] < ((int[])state[1])[5]) {
                ((int[])state[1])[5] -= cellHeight;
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
        ((Menu)state[6]).setAlignment(1, 1, 0);
        ((Menu)state[6]).setMode(2);
        ((Menu)state[6]).setSize(GameResources.instance.getWidth(), 50 * GameResources.instance.getHeight() / 100, false);
        cacheImage(1001, 1507337, null, 0);
        try {
            // Only this call is guarded. Its exception is printed, and the last image is still
            // cached.
            cacheImage(1002, -2, null, 0);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // This reuses the id just stored in element 10 rather than repeating the literal.
        cacheImage(((int[])state[4])[10], -2, null, 0);
    }
}
