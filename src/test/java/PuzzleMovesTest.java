/*
 * Plays the jugs and tiles puzzle levels with keys and checks the Scene fields after each move.
 * pour and move wait for the animating field to return to -1, so each next key is not taken
 * mid-animation. Each test tries moves that the puzzle refuses, resets with '#', then plays a
 * known solution and waits for the result state, 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The puzzle types played by moves and solved once the goal stands: 4 (jugs) and 18 (tiles). */
public class PuzzleMovesTest {
    /**
     * The first fire picks the source jug and the second picks the target.
     */
    private static void pour(int from, int to) throws Exception {
        Puzzles.moveTo("jugCursor", from, -2);
        GameHarness.key(-5);
        Puzzles.moveTo("jugCursor", to, -2);
        GameHarness.key(-5);
        GameHarness.waitFor("Scene", "pouringJug", Integer.valueOf(-1), 3000);
    }

    private static void assertJugs(int a, int b, int c) throws Exception {
        int[] jugs = (int[]) GameHarness.get("Scene", "jugLevels");
        // Compares one joined string, so a failure shows all three levels at once.
        assertEquals(a + "," + b + "," + c, jugs[0] + "," + jugs[1] + "," + jugs[2]);
    }

    @Test
    public void threeJugs() throws Exception {
        Puzzles.inGame();
        // Level 1: jugs of 4, 3 and 1; 2 and 2 in the first two solve it.
        Puzzles.open(1);
        Puzzles.play();
        // From 4,0,0 with capacities 4, 3 and 1, jug 1 takes 3, which leaves 1,3,0.
        pour(0, 1);
        assertJugs(1, 3, 0);
        // A full jug takes nothing and an empty one gives nothing.
        pour(0, 1);
        assertJugs(1, 3, 0);
        // The refused pour leaves jug 0 chosen as the source, and fire on it again clears the
        // choice.
        assertEquals(0, Puzzles.scene("sourceJug"));
        Puzzles.moveTo("jugCursor", 0, -2);
        GameHarness.key(-5);
        assertEquals(-1, Puzzles.scene("sourceJug"));
        // Jug 2 is empty, so choosing it as a source does nothing.
        Puzzles.moveTo("jugCursor", 2, -2);
        GameHarness.key(-5);
        assertEquals(-1, Puzzles.scene("sourceJug"));
        GameHarness.key('#');
        assertJugs(4, 0, 0);
        pour(0, 1);
        pour(1, 2);
        assertJugs(1, 2, 1);
        // Jug 2's 1 goes back into jug 0, giving 2,2,0, the goal.
        pour(2, 0);
        Puzzles.waitState(8);
        Thread.sleep(400);
        assertTrue(Puzzles.flag("solved"));
        Puzzles.leaveSolved();
    }

    private static void move(int tile) throws Exception {
        // Down raises the cursor index and up lowers it, so the key is chosen by which side the
        // target lies on.
        Puzzles.moveTo("tileCursor", tile, Puzzles.scene("tileCursor") < tile ? -2 : -1);
        GameHarness.key(-5);
        GameHarness.waitFor("Scene", "movingTile", Integer.valueOf(-1), 3000);
    }

    private static String tiles() throws Exception {
        Object[] pieces = (Object[]) GameHarness.get("Scene", "pieces");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < pieces.length; i++) {
            java.lang.reflect.Field type = pieces[i].getClass().getDeclaredField("type");
            type.setAccessible(true);
            // Type 0 is the gap, so "11022" reads as 1 1 _ 2 2.
            text.append(type.get(pieces[i]));
        }
        return text.toString();
    }

    @Test
    public void slidingTiles() throws Exception {
        Puzzles.inGame();
        // Level 5: 1 1 _ 2 2 becomes 2 2 _ 1 1; a tile moves only into the gap, at most two away.
        Puzzles.open(5);
        Puzzles.play();
        move(4);
        assertEquals("11220", tiles());
        // The gap is now at index 4, three away from tile 1, so the move is refused.
        move(1);
        assertEquals("11220", tiles());
        move(3);
        assertEquals("11202", tiles());
        GameHarness.key('#');
        assertEquals("11022", tiles());
        // Trace: 10122, 12102, 12120, 12021, 02121, 20121, 22101, 22011.
        int[] moves = {1, 3, 4, 2, 0, 1, 3, 2};
        for (int i = 0; i < moves.length; i++) {
            move(moves[i]);
        }
        Puzzles.waitState(8);
        Thread.sleep(400);
        assertTrue(Puzzles.flag("solved"));
        Puzzles.leaveSolved();
    }
}
