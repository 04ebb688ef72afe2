import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeFlowTest {
    /**
     * The challenges grid refuses challenge 1 (its game has no class) and starts challenge 6 on
     * its game with target 28 and a 90 s limit; the goal met after the limit opens the time-up
     * dialog and unlocks nothing, met within it (the dialog closed) it unlocks the challenge's trophy.
     */
    @Test
    public void startsAChallengeAndUnlocksItsTrophy() throws Exception {
        Cards.play(1);
        Cards.await(15);
        Cards.hold(-4, -5);
        Thread.sleep(1000);
        assertEquals(15, Cards.screen());
        Cards.hold(-2, -4, -5);
        Board game = Cards.inPlay();
        assertEquals(14, game.typeId);
        assertEquals(6, GameResources.selectedChallenge);
        assertEquals(28, GameResources.challengeGoal);
        assertEquals(90000, GameResources.timeLimit);
        assertEquals(0, GameResources.challengesWon[0] & 1 << 6);
        // The game menu's hint row keeps the challenge (not its game) for the deal it resumes.
        Thread.sleep(1000);
        int[] dealt = GameMenuFlowTest.cards();
        Cards.gameMenuRow(4);
        Cards.await(11);
        assertEquals(6, GameResources.savedChallenge);
        game = Cards.inPlay();
        assertArrayEquals(dealt, GameMenuFlowTest.cards());
        synchronized (AppState.instance) {
            Board.elapsedTime = 90001;
            for (int i = 1; i < 29; i++) {
                Board.piles[i].moveTo(Board.piles[29], Board.piles[i].count);
            }
        }
        Thread.sleep(1000);
        assertEquals(1, ((int[]) Cards.state()[4])[9]);
        assertEquals(0, GameResources.challengesWon[0] & 1 << 6);
        synchronized (AppState.instance) {
            Board.elapsedTime = 0;
        }
        Cards.hold(-5);
        Thread.sleep(1000);
        assertTrue((GameResources.challengesWon[0] & 1 << 6) != 0);
        assertEquals(1, ((byte[]) Cards.state()[24])[4]);
    }
}
