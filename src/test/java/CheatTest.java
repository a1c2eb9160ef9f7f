import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 8: in the game, code A (keys 1 2 3 4) and code C (five taps on region 210) show message 92
 * until it is answered; back in the main menu, items 122 (puzzle picker, 11) and 97 (area list,
 * 8) are there and start a puzzle (the picker's tens step stays among the puzzles) and an area.
 */
public class CheatTest {
    private static Object get(String name) throws Exception {
        return GameHarness.get("GameCanvas", name);
    }

    private static void keyTo(int keyCode, String field, Object value) throws Exception {
        GameHarness.key(keyCode);
        GameHarness.waitFor("GameCanvas", field, value, 20000);
    }

    private static void messageShownThenAnswered() throws Exception {
        GameHarness.waitFor("GameCanvas", "promptShown", Boolean.TRUE, 2000);
        assertEquals(GameHarness.call("GameCanvas", "getText", Integer.valueOf(92)), get("statusText"));
        Thread.sleep(300);
        assertEquals("the message waits for an answer", Boolean.TRUE, get("promptShown"));
        // Answered with the left soft key: fire would also reach the game (5 interacts there).
        keyTo(-6, "promptShown", Boolean.FALSE);
    }

    @Test
    public void codesUnlockPuzzlePickerAndAreaList() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.toGame();
        for (int k = '1'; k <= '4'; k++) {
            GameHarness.key(k);
        }
        messageShownThenAnswered();
        for (int i = 0; i < 5; i++) {
            GameHarness.tap(84, 10);
        }
        messageShownThenAnswered();
        GameHarness.quitToMenu();
        int[] items = new int[8];
        System.arraycopy(get("itemBuffer"), 0, items, 0, 8);
        assertArrayEquals(new int[] {95, 64, 73, 74, 122, 97, 78, 83}, items);

        for (int i = 0; i < 5; i++) {
            GameHarness.key(-2);
        }
        keyTo(-5, "currentScreen", Integer.valueOf(8));
        GameHarness.key(-2);
        keyTo(-5, "currentScreen", Integer.valueOf(18));
        assertEquals(Integer.valueOf(1), get("currentChapter"));
        assertEquals(Integer.valueOf(101), get("currentScene"));

        GameHarness.quitToMenu();
        for (int i = 0; i < 6; i++) {
            GameHarness.key(-1);
        }
        for (int i = 0; i < 4; i++) {
            GameHarness.key(-2);
        }
        keyTo(-5, "currentScreen", Integer.valueOf(11));
        // The picker's tens step (it starts on the tens): up stops at the last of the 65 puzzles,
        // down stays on the first ten.
        GameHarness.set("GameCanvas", "puzzleNumber", Integer.valueOf(56));
        GameHarness.key(-1);
        assertEquals(Integer.valueOf(65), get("puzzleNumber"));
        GameHarness.set("GameCanvas", "puzzleNumber", Integer.valueOf(10));
        GameHarness.key(-2);
        assertEquals(Integer.valueOf(10), get("puzzleNumber"));
        GameHarness.set("GameCanvas", "puzzleNumber", Integer.valueOf(1));
        keyTo(-5, "currentScreen", Integer.valueOf(18));
        assertEquals(Integer.valueOf(102), get("currentScene"));
        assertEquals(Integer.valueOf(0), GameHarness.get("Scene", "level"));
    }
}
