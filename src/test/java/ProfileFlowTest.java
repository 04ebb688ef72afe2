import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The profile screens, the rooms, the shop and a match from the main menu, as a new user reaches them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileFlowTest {
    @BeforeClass
    public static void start() throws Exception {
        Midlet.start();
        Midlet.toMainMenu();
        Thread.sleep(500);
    }

    private static Avatar player() throws Exception {
        return GameResources.getAvatarData(Midlet.session());
    }

    private static Object field(Object o, Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Moves to the top row of the shown menu, then downs rows down, fires and waits for screen id. */
    private static void pick(int downs, int id) throws Exception {
        for (int i = 0; i < 8; i++) {
            Midlet.press(-1);
        }
        for (int i = 0; i < downs; i++) {
            Midlet.press(-2);
        }
        Midlet.press(-5);
        assertTrue(Midlet.waitScreen(id, 5000));
    }

    /** Types the digits' first letters into the selected field and fires. */
    private static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            Midlet.press(digits.charAt(i));
        }
        Midlet.press(-5);
        Thread.sleep(500);
    }

    private static void back(int id) throws Exception {
        Midlet.press(-7);
        assertTrue(Midlet.waitScreen(id, 5000));
    }

    @Test
    public void a_nameLookAndNameChangeAreSavedOnTheAvatar() throws Exception {
        // A new player names the avatar first: two letters are refused, three open the profile.
        pick(1, 87);
        type("23");
        assertTrue(Midlet.waitScreen(87, 5000));
        type("234");
        assertTrue(Midlet.waitScreen(25, 5000));
        pick(0, 10);
        Midlet.press(-4);
        Midlet.press(-2);
        Midlet.press(-4);
        Midlet.press(-4);
        pick(2, 59);
        type("5");
        assertTrue(Midlet.waitScreen(10, 5000));
        assertEquals("ADGJ", player().getName());
        assertEquals(1, player().getTeam());
        assertEquals(2, player().getStyle());
        back(25);
    }

    @Test
    public void b_homeRoomShowsThePlayerWhoWalksAndTheTutorialEnds() throws Exception {
        pick(4, 96);
        Object board = field(field(AppState.instance, DCShuffle.class, "framework"), GameScreen.class, "board");
        assertEquals(0, ((Integer) field(board, BoardView.class, "mode")).intValue());
        int x = ((Integer) field(board, BoardView.class, "playerX")).intValue();
        Midlet.press(-4);
        assertEquals(x + 11, ((Integer) field(board, BoardView.class, "playerX")).intValue());
        back(25);
        // The tutorial row shows its texts over the profile's stage, then ends by itself.
        pick(5, 25);
        Thread.sleep(500);
        assertTrue(((Integer) field(board, BoardView.class, "tutorial")).intValue() >= 0);
        Thread.sleep(9500);
        assertEquals(-1, ((Integer) field(board, BoardView.class, "tutorial")).intValue());
    }

    @Test
    public void c_shopSellsForCoinsAtTheAllowedLevelOnly() throws Exception {
        player().setCoins(50);
        pick(1, 13);
        // The first tab lists category 5: item 1 costs 50 at level 0, item 2 costs 100, item 3 needs level 1.
        pick(1, 13);
        assertTrue(player().hasItem(5, 1));
        assertEquals(1, player().getEquipped(5));
        assertEquals(0, ((int[]) field(player(), Avatar.class, "attributes"))[3]);
        pick(2, 58);
        assertFalse(player().hasItem(5, 2));
        back(13);
        player().setCoins(1000);
        pick(3, 64);
        assertFalse(player().hasItem(5, 3));
        assertEquals(1000, ((int[]) field(player(), Avatar.class, "attributes"))[3]);
        back(13);
        back(25);
        back(26);
    }

    @Test
    public void d_matchInThePartyRoomReportsItsResultAndTheLevelReward() throws Exception {
        // Level 0's goals: the character was changed (a_), and one round of the card game is played.
        player().startRound();
        pick(6, 16);
        pick(1, 79);
        pick(0, 106);
        Midlet.press(-5);
        assertTrue(Midlet.waitScreen(46, 5000));
        assertEquals(1, Progress.getState());
        pick(0, 47);
        assertEquals(2, Progress.getState());
        assertEquals(1, Progress.getCount());
        pick(0, 63);
        assertEquals(1, player().getLevel());
        assertEquals(1000 + Tuning.levelRewards[1], ((int[]) field(player(), Avatar.class, "attributes"))[3]);
        pick(0, 106);
        back(79);
        back(26);
    }

    @Test
    public void e_achievementsShowTheEarnedOne() throws Exception {
        ((GameScreen) field(AppState.instance, DCShuffle.class, "framework")).addAchievement(21715);
        pick(5, 69);
        Menu first = ((Menu) AppState.instance.game[11]).getChild(0);
        assertEquals(new Achievement(21715).getName(), field(first, Menu.class, "titleText"));
        back(26);
    }
}
