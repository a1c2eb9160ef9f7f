import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hints and coins: '*' opens the hints, each of the three costs one coin, asked first. */
public class PuzzleHintsTest {
    private static int coins() throws Exception {
        return Puzzles.scene("hintCoins");
    }

    /** On a buy prompt: left selects yes, fire buys. */
    private static void buy() throws Exception {
        assertTrue(Puzzles.flag("buyingHint"));
        GameHarness.key(-3);
        GameHarness.key(-5);
    }

    @Test
    public void hintsCostCoins() throws Exception {
        Puzzles.inGame();
        assertEquals(5, coins());
        Puzzles.open(9);
        Puzzles.play();
        // The prompt answered no buys nothing and closes.
        GameHarness.key('*');
        assertEquals(2, Puzzles.scene("overlay"));
        GameHarness.key(-5);
        assertEquals(0, Puzzles.scene("overlay"));
        assertEquals(5, coins());
        // Yes buys hint 1 and shows it; right turns to the next page, which asks again.
        GameHarness.key('*');
        buy();
        assertEquals(4, coins());
        assertEquals(1, Puzzles.scene("hintsUnlocked"));
        GameHarness.key(-4);
        buy();
        GameHarness.key(-4);
        buy();
        assertEquals(2, coins());
        assertEquals(3, Puzzles.scene("hintsUnlocked"));
        GameHarness.key(-7);
        Puzzles.waitState(6);
        assertEquals(0, Puzzles.scene("overlay"));
        solve(8);
        // With no coins left nothing is bought (level 16, answer 1).
        Puzzles.open(16);
        Puzzles.play();
        GameHarness.key('*');
        buy();
        GameHarness.key(-4);
        buy();
        assertEquals(0, coins());
        GameHarness.key(-4);
        assertTrue(Puzzles.flag("buyingHint"));
        GameHarness.key(-5);
        assertEquals(0, coins());
        assertEquals(2, Puzzles.scene("hintsUnlocked"));
        GameHarness.key(-7);
        Puzzles.waitState(6);
        solve(1);
        // Level 14 pays 5 coins when solved (answer 9), once.
        Puzzles.open(14);
        Puzzles.play();
        solve(9);
        assertEquals(5, coins());
    }

    private static void solve(int answer) throws Exception {
        Puzzles.submit(answer);
        assertTrue(Puzzles.flag("solved"));
        Puzzles.leaveSolved();
    }
}
