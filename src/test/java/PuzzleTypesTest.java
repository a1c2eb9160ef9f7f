import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The puzzle types answered with the right soft key: 1 (keypad number or time) and 3 (pick one). */
public class PuzzleTypesTest {
    @Test
    public void keypadNumberAndTime() throws Exception {
        Puzzles.inGame();
        // Level 9: a number (target 8). '#' deletes; a wrong number fails.
        Puzzles.open(9);
        Puzzles.play();
        Puzzles.digit(4);
        assertEquals(4, Puzzles.scene("enteredNumber"));
        GameHarness.key('#');
        assertEquals(0, Puzzles.scene("digitCount"));
        Puzzles.digit(7);
        GameHarness.key(-7);
        Puzzles.waitState(8);
        Thread.sleep(400);
        assertFalse(Puzzles.flag("solved"));
        Puzzles.retry(false);
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(101), 3000);
        // Level 18: a time, 08:58. Digits that cannot make a time are refused.
        Puzzles.open(18);
        Puzzles.play();
        Puzzles.digit(3);
        assertEquals(0, Puzzles.scene("digitCount"));
        Puzzles.digit(2);
        Puzzles.digit(4);
        assertEquals(1, Puzzles.scene("digitCount"));
        GameHarness.key('#');
        Puzzles.digit(0);
        Puzzles.digit(8);
        Puzzles.digit(6);
        assertEquals(2, Puzzles.scene("digitCount"));
        Puzzles.digit(5);
        Puzzles.digit(8);
        // Holding '0' goes back to the text; the entry stays.
        GameHarness.key('0');
        Puzzles.waitState(4);
        Puzzles.play();
        assertEquals(4, Puzzles.scene("digitCount"));
        GameHarness.key(-7);
        Puzzles.waitState(8);
        Thread.sleep(400);
        assertTrue(Puzzles.flag("solved"));
        Puzzles.leaveSolved();
    }

    @Test
    public void pickOneSlot() throws Exception {
        Puzzles.inGame();
        // Level 12: four pictures, slot 1 is right.
        Puzzles.open(12);
        Puzzles.play();
        GameHarness.key(-5);
        GameHarness.key(-7);
        Puzzles.waitState(8);
        Thread.sleep(400);
        assertFalse(Puzzles.flag("solved"));
        Puzzles.retry(true);
        Puzzles.toText();
        Puzzles.play();
        GameHarness.key(-5);
        GameHarness.key('#');
        assertEquals(-1, Puzzles.scene("selectedSlot"));
        GameHarness.key(-2);
        GameHarness.key(-5);
        GameHarness.key(-7);
        Puzzles.waitState(8);
        Thread.sleep(400);
        assertTrue(Puzzles.flag("solved"));
        Puzzles.leaveSolved();
    }
}
