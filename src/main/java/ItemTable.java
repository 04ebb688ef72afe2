/*
 * The shop's items: items[category][index] = { price in coins, player level needed, image id,
 * name string id }. Categories 0 and 1 are worn by character 0 only, 2 and 3 by character 1 only.
 * The table is built by rule: within a category the price rises by 50 coins an item and the
 * needed level by one every sixth of the list; images and names are numbered in order from
 * entry 8 of image bank 109 and entry 0 of string bank 109.
 */
public final class ItemTable {
    public static final int[][][] items = new int[9][][];

    static {
        int[] counts = { 9, 8, 10, 10, 6, 14, 10, 5, 9 };
        int k = 0;

        for (int cat = 0; cat < 9; cat++) {
            items[cat] = new int[counts[cat]][];

            for (int n = 0; n < counts[cat]; n++, k++) {
                items[cat][n] = new int[] { n * 50, n * 6 / counts[cat], (109 << 16) + 8 + k, (109 << 16) + k };
            }
        }
    }
}
