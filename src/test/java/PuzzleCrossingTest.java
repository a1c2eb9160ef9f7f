import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The crossing puzzles: 9 (three items, one passenger) and 17 (six travellers in two groups, a
 * two-seat raft). The cursor moves with left or right while up or down is held; right leaves the
 * near bank, left the far one. A losing pair left alone loses once the boat is away.
 */
public class PuzzleCrossingTest {
    private static boolean near() throws Exception {
        return Puzzles.flag("boatNear");
    }

    /** Moves the cursor field to one on the boat's bank (left on the near bank, right on the far). */
    private static void board(String cursor, int index) throws Exception {
        for (int i = 0; i < 6 && Puzzles.scene(cursor) != index; i++) {
            Puzzles.chord(-2, near() ? -3 : -4);
        }
        GameHarness.key(-5);
    }

    private static void cross() throws Exception {
        boolean from = near();
        GameHarness.key(from ? -4 : -3);
        GameHarness.waitFor("Scene", "boatNear", Boolean.valueOf(!from), 3000);
    }

    @Test
    public void riverCrossing() throws Exception {
        Puzzles.inGame();
        // Level 26: items 0 and 1, or 1 and 2, must not stay alone.
        Puzzles.open(26);
        Puzzles.play();
        board("riverCursor", 0);
        cross();
        Thread.sleep(400);
        assertTrue(Puzzles.flag("lost"));
        GameHarness.key('#');
        assertFalse(Puzzles.flag("lost"));
        int[] trips = {1, -1, 0, 1, 2, -1, 1};
        for (int i = 0; i < trips.length; i++) {
            if (trips[i] >= 0) {
                board("riverCursor", trips[i]);
            }
            cross();
            if (i == 2) {
                // 0 and 1 on the far bank without 2: a warning while the boat stays there.
                Thread.sleep(400);
                assertEquals(8, ((int[]) GameHarness.get("Scene", "rowAnim"))[0]);
                assertFalse(Puzzles.flag("lost"));
            }
        }
        Puzzles.waitState(8);
        Thread.sleep(400);
        assertTrue(Puzzles.flag("solved"));
        Puzzles.leaveSolved();
    }

    @Test
    public void sixTravellers() throws Exception {
        Puzzles.inGame();
        // Level 32: travellers 0-2 must not outnumber 3-5 where any of 3-5 stand.
        Puzzles.open(32);
        Puzzles.play();
        // One traveller crosses and boards again, leaving that bank empty: the cursor (-1) has
        // nowhere to move, and the raft still goes back.
        board("groupCursor", 0);
        cross();
        board("groupCursor", 0);
        assertEquals(-1, Puzzles.scene("groupCursor"));
        Puzzles.chord(-2, -4);
        cross();
        board("groupCursor", 3);
        cross();
        Thread.sleep(400);
        assertTrue(Puzzles.flag("lost"));
        GameHarness.key('#');
        assertFalse(Puzzles.flag("lost"));
        int[][] trips = {{0, 1}, {0}, {0, 2}, {0}, {3, 4}, {1, 3}, {3, 5}, {2}, {0, 1}, {0}, {0, 2}};
        for (int i = 0; i < trips.length; i++) {
            for (int j = 0; j < trips[i].length; j++) {
                board("groupCursor", trips[i][j]);
            }
            cross();
            assertFalse(Puzzles.flag("lost"));
        }
        Puzzles.waitState(8);
        Thread.sleep(400);
        assertTrue(Puzzles.flag("solved"));
        Puzzles.leaveSolved();
    }
}
