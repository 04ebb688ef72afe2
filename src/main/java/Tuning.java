/*
 * Game balance: the coins given on reaching each level (index = the new level), and the names
 * and styles of the avatars of the offline party. The names are read from string bank 109
 * (entries 95 to 98) and read again by Avatar.reloadNames after a language change.
 */
public final class Tuning {
    public static final int[] levelRewards = { 100, 200, 300, 400, 500, 1000 };
    public static final String[] avatarNames = new String[4];
    public static final int[] avatarSkins = { 0, 1, 2, 3 };

    static {
        Avatar.reloadNames();
    }
}
