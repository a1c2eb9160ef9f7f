import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The level flow from the puzzle zones of chapter 0: level 0 (a bonus level, type 1; its trigger
 * names a success unit with dialog 24) and level 5 (type 18, with a tutorial).
 */
public class PuzzleFlowTest {
    private static int player(String field) throws Exception {
        Object unit = GameHarness.get("GameCanvas", "playerUnit");
        java.lang.reflect.Field f = unit.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return ((Integer) f.get(unit)).intValue() >> 8;
    }

    /** Walks with a key held until the player reaches the coordinate or a dialog opens. */
    private static void walk(int keyCode, String field, int to) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(GameHarness.midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        for (int i = 0; i < 200 && player(field) != to && Puzzles.canvas("currentScene") == 101; i++) {
            Thread.sleep(20);
        }
        display.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Dialog 23 of a puzzle zone: fire passes the box, left and fire answer yes. */
    private static void acceptPuzzle() throws Exception {
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(103), 3000);
        Thread.sleep(400);
        GameHarness.key(-5);
        Thread.sleep(400);
        GameHarness.key(-3);
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(102), 3000);
    }

    private static void answer(int digit) throws Exception {
        Puzzles.play();
        Puzzles.submit(digit);
    }

    @Test
    public void levelFlowFromTheWorld() throws Exception {
        Puzzles.inGame();
        walk(-4, "posX", 104);
        walk(-2, "posY", 176);
        acceptPuzzle();
        // The title card: number, this try's score (the maximum), the total.
        Puzzles.waitState(2);
        assertEquals(0, Puzzles.scene("level"));
        assertEquals(1, Puzzles.scene("levelNumber"));
        assertEquals(30, Puzzles.scene("score"));
        assertEquals(0, Puzzles.scene("totalScore"));
        Puzzles.toText();
        Thread.sleep(300);
        GameHarness.key(-2);
        assertEquals(4, Puzzles.scene("scrollLine"));
        GameHarness.key(-1);
        assertEquals(0, Puzzles.scene("scrollLine"));
        // A bonus level cannot be quit, and after a wrong answer it retries by itself.
        GameHarness.key('#');
        assertEquals(0, Puzzles.scene("overlay"));
        answer(7);
        assertFalse(Puzzles.flag("solved"));
        GameHarness.key(-5);
        Puzzles.waitState(2);
        assertEquals(1, ((int[]) GameHarness.get("Scene", "failCount"))[0]);
        assertEquals(25, Puzzles.scene("score"));
        Puzzles.toText();
        answer(5);
        assertTrue(Puzzles.flag("solved"));
        Thread.sleep(500);
        assertEquals(25, Puzzles.scene("totalScore"));
        // Solved: the panel, then the success unit's dialog, then exploration.
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "levelCompleteShown", Boolean.TRUE, 3000);
        assertEquals(4, ((int[]) GameHarness.get("Scene", "levelState"))[0] & 4);
        Thread.sleep(300);
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(103), 3000);
        assertEquals(24, ((Integer) GameHarness.get("DialogScript", "blockId")).intValue());
        Thread.sleep(300);
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(101), 3000);
        assertEquals(25, Puzzles.scene("totalScore"));

        // Level 1's zone, answered no; level 5: its type has a tutorial, and quitting from the
        // text asks first.
        walk(-4, "posX", 168);
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(103), 3000);
        Thread.sleep(400);
        GameHarness.key(-5);
        Thread.sleep(400);
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(101), 3000);
        walk(-4, "posX", 168);
        acceptPuzzle();
        assertEquals(5, Puzzles.scene("level"));
        Puzzles.toText();
        GameHarness.key(-7);
        Puzzles.waitState(5);
        Thread.sleep(300);
        GameHarness.key(-5);
        Puzzles.waitState(6);
        GameHarness.key('0');
        Puzzles.waitState(4);
        GameHarness.key('#');
        assertEquals(1, Puzzles.scene("overlay"));
        Thread.sleep(300);
        GameHarness.key(-5);
        assertEquals(0, Puzzles.scene("overlay"));
        assertEquals(102, Puzzles.canvas("currentScene"));
        GameHarness.key('#');
        GameHarness.key(-1);
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(101), 3000);
        assertEquals(8, ((int[]) GameHarness.get("Scene", "levelState"))[5] & 8);
    }
}
