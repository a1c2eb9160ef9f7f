import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The score rule, and the cheats inside a puzzle. */
public class PuzzleScoreTest {
    /** Level 9 (maximum 30, penalty 5): failures lower the next try's score, three at most. */
    @Test
    public void scoreCountsThreeFailuresAtMost() throws Exception {
        Puzzles.inGame();
        int total = Puzzles.scene("totalScore");
        Puzzles.open(9);
        int[] scores = {30, 25, 20, 15, 15};
        for (int fails = 0; fails < 4; fails++) {
            assertEquals(scores[fails], Puzzles.scene("score"));
            Puzzles.play();
            Puzzles.submit(7);
            Puzzles.retry(true);
            Puzzles.toText();
        }
        assertEquals(15, Puzzles.scene("score"));
        Puzzles.play();
        Puzzles.submit(8);
        assertTrue(Puzzles.flag("solved"));
        Thread.sleep(500);
        assertEquals(total + 15, Puzzles.scene("totalScore"));
        Puzzles.leaveSolved();
        assertEquals(total + 15, Puzzles.scene("totalScore"));
        assertEquals(4, ((int[]) GameHarness.get("Scene", "levelState"))[9] & 4);
    }

    /**
     * Code A (1 2 3 4) entered in the game turns the cheat on; the puzzle picker (screen 11) then
     * opens level 16. In its text '7' six times gives 999 coins; in the puzzle '9' six times
     * solves it.
     */
    @Test
    public void cheats() throws Exception {
        Puzzles.inGame();
        for (int k = '1'; k <= '4'; k++) {
            GameHarness.key(k);
        }
        GameHarness.waitFor("GameCanvas", "promptShown", Boolean.TRUE, 2000);
        GameHarness.key(-6);
        GameHarness.quitToMenu();
        for (int i = 0; i < 6; i++) {
            GameHarness.key(-1);
        }
        for (int i = 0; i < 4; i++) {
            GameHarness.key(-2);
        }
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(11), 3000);
        GameHarness.key(-1);
        GameHarness.key(-4);
        for (int i = 0; i < 6; i++) {
            GameHarness.key(-1);
        }
        assertEquals(17, Puzzles.canvas("puzzleNumber"));
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(18), 20000);
        assertEquals(102, Puzzles.canvas("currentScene"));
        Puzzles.toText();
        assertEquals(16, Puzzles.scene("level"));
        for (int i = 0; i < 6; i++) {
            GameHarness.key('7');
        }
        assertEquals(999, Puzzles.scene("hintCoins"));
        Puzzles.play();
        for (int i = 0; i < 6; i++) {
            GameHarness.key('9');
        }
        Puzzles.waitState(8);
        Thread.sleep(300);
        assertTrue(Puzzles.flag("solved"));
        Puzzles.leaveSolved();
    }
}
