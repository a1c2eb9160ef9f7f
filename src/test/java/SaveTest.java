import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saving and continue: the area load and a save point write the record store; after the MIDlet
 * is started again on the same store, Continue shows with its progress and restores the game.
 * Then the record's own rules: every field round trips, a header-only save keeps solved levels,
 * a short record starts clean.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    private static int firstItem() throws Exception {
        Thread.sleep(300); // the menu builds its list on entering
        return ((int[]) GameHarness.get("GameCanvas", "itemBuffer"))[0];
    }

    @Test
    public void continueRestoresTheSavedGame() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        assertEquals(64, firstItem()); // a fresh store: no Continue
        WorldHarness.newGame();
        assertEquals(1, WorldHarness.record()[5]); // the area load saved

        // Play a little: the strip at x 160 starts a cinematic (objective 1), the coin gives one.
        WorldHarness.walk(-1, 1, 88);
        WorldHarness.walk(-4, 0, 168);
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(103), 5000);
        WorldHarness.finishDialog();
        GameHarness.waitFor("GameCanvas", "cinematicPlaying", Boolean.FALSE, 5000);
        WorldHarness.walk(-4, 0, 216);
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(103), 3000);
        WorldHarness.finishDialog();
        GameHarness.set("Scene", "totalScore", Integer.valueOf(50)); // as a solved puzzle adds
        // The save point at 72,184 saves when walked onto.
        WorldHarness.walk(-3, 0, 72);
        WorldHarness.walk(-2, 1, 184);
        GameHarness.waitFor("Unit", "savePointUsed", Boolean.TRUE, 2000);
        int[] saved = (int[]) GameHarness.get("GameCanvas", "savedValues"); // group, flags, x, y, anim
        int p = 0;
        while (saved[p] != 1) { // the player's record
            p += 5;
        }
        int x = saved[p + 2] >> 8;
        int y = saved[p + 3] >> 8;
        GameHarness.set("Scene", "totalScore", Integer.valueOf(0)); // the save holds the 50

        WorldHarness.restart();
        GameHarness.toMainMenu();
        assertEquals(95, firstItem());
        assertEquals(1, GameHarness.call("GameCanvas", "getBestLevel")); // "Continue 1%"
        GameHarness.key(-5); // Continue
        WorldHarness.enterArea();
        assertEquals(0, GameHarness.get("GameCanvas", "currentChapter"));
        assertEquals(50, GameHarness.get("Scene", "totalScore"));
        assertEquals(6, GameHarness.get("Scene", "hintCoins"));
        assertEquals(1, GameHarness.get("Unit", "currentObjective"));
        assertEquals(x, WorldHarness.at(0));
        assertEquals(y, WorldHarness.at(1));
        assertNull(WorldHarness.unit(5)); // the coin, taken
        assertNull(WorldHarness.unit(7)); // the strip, fired
        assertTrue(WorldHarness.unit(4) != null); // the talk zone, still there
    }

    @Test
    public void recordRoundTrip() throws Exception {
        if (GameHarness.midlet == null) {
            GameHarness.start();
            GameHarness.toMainMenu();
        }
        int[] fails = (int[]) GameHarness.get("Scene", "failCount");
        int[] seen = (int[]) GameHarness.get("Scene", "typeSeen");
        int[] trail = (int[]) GameHarness.get("Unit", "pathY");
        int[] values = (int[]) GameHarness.get("GameCanvas", "savedValues");
        int[] state = (int[]) GameHarness.get("Scene", "levelState");
        int[] flags = (int[]) GameHarness.get("Scene", "levelFlags");
        Object[][] fields = {{"GameCanvas", "currentChapter", 5}, {"Scene", "totalScore", 123456},
            {"Unit", "currentObjective", 9}, {"Unit", "followerFacing", 128}, {"GameCanvas", "savedValueCount", 10},
            {"Scene", "levelsSolved", 3}, {"Scene", "levelsStarted", 4}, {"Scene", "hintCoins", 999}};
        for (Object[] f : fields) {
            GameHarness.set((String) f[0], (String) f[1], f[2]);
        }
        fails[99] = 2;
        seen[34] = 7;
        trail[4] = 30000;
        values[9] = -5;
        state[64] = 12;
        GameHarness.call("GameCanvas", "saveGame", Boolean.FALSE);
        for (Object[] f : fields) {
            GameHarness.set((String) f[0], (String) f[1], Integer.valueOf(0));
        }
        fails[99] = seen[34] = trail[4] = values[9] = state[64] = 0;
        GameHarness.call("GameCanvas", "loadGame", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE);
        for (Object[] f : fields) {
            assertEquals(f[1].toString(), f[2], GameHarness.get((String) f[0], (String) f[1]));
        }
        assertEquals("[2, 7, 30000, -5, 12]", java.util.Arrays.toString(new int[] {fails[99], seen[34], trail[4], values[9], state[64]}));

        // A header-only save writes the second block, keeping an entry stored with bit 4 (solved);
        // a flags-only load reads it into levelFlags.
        state[0] = 5;
        GameHarness.call("GameCanvas", "saveGame", Boolean.TRUE);
        state[0] = 2;
        GameHarness.call("GameCanvas", "saveGame", Boolean.TRUE);
        GameHarness.call("GameCanvas", "loadGame", Boolean.TRUE, Boolean.FALSE, Boolean.TRUE);
        assertEquals(5, flags[0]);
        assertEquals(2, state[0]);

        // A record shorter than its 8 flag bytes is replaced by a fresh default record at once.
        GameHarness.call("GameCanvas", "writeRecord", "AroundTheWorld", new byte[3]);
        GameHarness.set("GameCanvas", "hasSavedGame", Boolean.TRUE);
        GameHarness.call("GameCanvas", "loadGame", Boolean.TRUE, Boolean.TRUE, Boolean.FALSE);
        assertFalse((Boolean) GameHarness.get("GameCanvas", "hasSavedGame"));
        assertEquals(0, GameHarness.get("GameCanvas", "currentChapter"));
        assertEquals(8 + 20316 + 2 * 264, WorldHarness.record().length);
    }
}
