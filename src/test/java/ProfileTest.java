/*
 * Checks Avatar's buying and level-unlock rules on avatars built from a bare props table, and that
 * a filled session array written by GameResources.writeState reads back into a fresh one through
 * readState. Coins are read back through toHashtable rather than a getter, so the tests see the
 * value the table form carries. The MIDlet is started once before the tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shop's rules on the player's avatar, and the session saved in FRAMEWORKDATA. */
public class ProfileTest {
    @BeforeClass
    public static void start() throws Exception {
        Midlet.start();
    }

    /**
     * Sets only props.sc, the coin balance, so every other field keeps whatever fromHashtable
     * gives by default.
     */
    private static Avatar avatar(int coins) {
        Hashtable props = new Hashtable();
        props.put("sc", new Integer(coins));
        Hashtable table = new Hashtable();
        table.put("props", props);
        Avatar a = new Avatar();
        a.fromHashtable(table);
        return a;
    }

    private static int coins(Avatar a) {
        return ((Integer) ((Hashtable) a.toHashtable().get("props")).get("sc")).intValue();
    }

    /** An item sells when the coins cover its price and is owned from then on; otherwise nothing changes. */
    @Test
    public void buyWithCoins() {
        Avatar a = avatar(120);
        assertFalse(a.hasItem(5, 2));
        // 120 coins less item 2's price leave 20, so that item costs 100; the 20 left are too few
        // for item 1, and a refused buy leaves the balance unchanged.
        assertTrue(a.tryBuy(5, 2));
        assertEquals(20, coins(a));
        assertTrue(a.hasItem(5, 2));
        assertFalse(a.tryBuy(5, 1));
        assertEquals(20, coins(a));
        assertFalse(a.hasItem(5, 1));
        assertTrue(a.tryBuy(5, 0));
        // Equipping an item counts as owning it, though it was never bought.
        a.setEquipped(6, 3);
        assertTrue(a.hasItem(6, 3));
    }

    /** The next unlock is the cheapest item of the avatar's own categories one level up that it does not own. */
    @Test
    public void nextLevelUnlock() {
        Avatar a = avatar(1000);
        assertEquals(0, a.getLevel());
        // With nothing owned at level 0 the next unlock is item 1 of category 4; once that is
        // bought it moves on to item 1 of category 7.
        assertArrayEquals(new int[] {4, 1}, a.getNextUnlock());
        a.tryBuy(4, 1);
        assertArrayEquals(new int[] {7, 1}, a.getNextUnlock());
        a.setTeam(1);
        // With team 1 set, starting a round and refreshing raises the level to 1, and hasLevelUp
        // reports it.
        a.startRound();
        a.refresh();
        assertEquals(1, a.getLevel());
        assertTrue(a.hasLevelUp());
        int[] next = a.getNextUnlock();
        // Entry 1 of the offered item's row is 2, one above the new level, and neither category 0
        // nor 1 is offered.
        assertEquals(2, ItemTable.items[next[0]][next[1]][1]);
        assertFalse(next[0] == 0 || next[0] == 1);
    }

    /** A logged-in session written as GameScreen saves it comes back into a fresh session array. */
    @Test
    public void sessionSurvivesSave() throws Exception {
        // initSession fills the avatar and the int array at slot 21 before the test writes into
        // them.
        Object[] game = new Object[34];
        GameResources.initSession(game, null);
        Avatar me = GameResources.getAvatarData(game);
        me.setName("ann");
        me.addCoins(70);
        me.tryBuy(5, 1);
        me.addAchievement(new Achievement(21715));
        Hashtable party = new Hashtable();
        party.put("sc", new Integer(9));
        Vector members = new Vector();
        members.addElement(Avatar.create("bob", 2).toHashtable());
        game[3] = party;
        game[25] = members;
        game[9] = "Friday club";
        game[11] = "ann";
        game[12] = "tok";
        game[13] = "1234";
        game[15] = "";
        game[17] = "news";
        ((int[]) game[21])[3] = 5;
        ((int[]) game[21])[11] = 42;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GameResources.writeState(game, new DataOutputStream(out));

        Object[] copy = new Object[34];
        GameResources.initSession(copy, null);
        GameResources.readState(copy, new DataInputStream(new ByteArrayInputStream(out.toByteArray())));
        Avatar back = GameResources.getAvatarData(copy);
        assertEquals("ann", back.getName());
        // The balance read back is the 20 left after adding 70 and buying item 1 of category 5.
        assertEquals(20, coins(back));
        assertTrue(back.hasItem(5, 1));
        assertEquals(1, back.getAchievements().size());
        assertTrue(GameResources.isComplete(copy));
        assertEquals(9, GameResources.getPartyScore(copy));
        assertEquals("bob", GameResources.getPartyAvatars(copy)[0].getName());
        assertEquals(2, GameResources.getPartyAvatars(copy)[0].getStyle());
        assertEquals("Friday club", copy[9]);
        assertEquals("1234", copy[13]);
        assertEquals("news", copy[17]);
        assertEquals(5, ((int[]) copy[21])[3]);
        assertEquals(42, ((int[]) copy[21])[11]);
        // Slot 4 was never set and comes back null.
        assertNull(copy[4]);
    }
}
