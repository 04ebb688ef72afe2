import java.util.Hashtable;

/*
 * An earned achievement. It is the Hashtable {"tag": id} that the session save writes, so it
 * can be stored as it is. The name and description are the server's trophy texts when the
 * trophy list holds the tag, otherwise the texts of the string banks: the two achievements of
 * the framework (21715, 21716) have theirs in string bank 109, the card game's come from the
 * hub's achievement tables.
 */
public final class Achievement extends Hashtable {
    private static final int[] TAGS = { 21715, 21716 };

    public Achievement(int id) {
        put("tag", new Integer(id));
    }

    public final int getId() {
        return ((Integer) get("tag")).intValue();
    }

    public final String getName() {
        String s = GameResources.getTrophyName(getId());
        return s.length() > 0 ? s : text(0);
    }

    public final String getDescription() {
        String s = GameResources.getTrophyDescription(getId());
        return s.length() > 0 ? s : text(1);
    }

    private String text(int part) {
        for (int i = 0; i < TAGS.length; i++) {
            if (TAGS[i] == getId()) {
                return GameResources.readString((109 << 16) + 99 + i * 2 + part);
            }
        }

        return part == 0 ? GameResources.achievementTitle(getId()) : GameResources.achievementDescription(getId());
    }
}
