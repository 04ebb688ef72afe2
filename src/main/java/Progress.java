/*
 * The match between the player and an opponent from the room: started from the room, finished
 * with 1 (won) or 2 (lost). count is the number of wins against the current opponent; it starts
 * again at 0 when another opponent is challenged. BoardView saves the fields with the board.
 */
public final class Progress {
    /** 0 no match, 1 playing, 2 won, 3 lost */
    static int state;
    static String player = "";
    static String opponent = "";
    static int count;

    public static void start(Avatar p, Avatar o) {
        if (!o.getName().equals(opponent)) {
            count = 0;
        }

        player = p.getName();
        opponent = o.getName();
        state = 1;
    }

    public static void finish(int result) {
        state = result + 1;

        if (result == 1) {
            count++;
        }
    }

    public static void reset() {
        state = 0;
        count = 0;
        player = "";
        opponent = "";
    }

    public static int getState() {
        return state;
    }

    public static boolean isFinished() {
        return state > 1;
    }

    /** Text 103 + state of string bank 109 with the two names. */
    public static String getSummary() {
        return GameResources.fillPlaceholders(GameResources.readString((109 << 16) + 103 + state), new String[] { player, opponent });
    }

    public static int getCount() {
        return count;
    }

    /** The wins line is shown once the opponent has been beaten before this match. */
    public static boolean hasDetails() {
        return count > 1;
    }
}
