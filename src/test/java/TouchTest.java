import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 9: taps on menu rows choose the tapped row (main menu, options, pause menu); the soft-key
 * regions 201 (pause in the game) and 202 (back, the status overlay in the game) and the help
 * page arrows 205/206 act as their keys.
 */
public class TouchTest {
    private static Object get(String name) throws Exception {
        return GameHarness.get("GameCanvas", name);
    }

    private static void tapTo(int x, int y, String cls, String field, Object value) throws Exception {
        GameHarness.tap(x, y);
        GameHarness.waitFor(cls, field, value, 20000);
    }

    @Test
    public void tapsActAsRowsAndKeys() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        // Main menu rows are centred on 115, 139 and 163: the second is Extras 2.
        tapTo(88, 139, "GameCanvas", "currentScreen", Integer.valueOf(21));
        tapTo(88, 100, "GameCanvas", "currentScreen", Integer.valueOf(6));
        GameHarness.key(-2);
        GameHarness.key(-2);
        tapTo(30, 163, "GameCanvas", "currentScreen", Integer.valueOf(10));

        // Options rows are centred on 69, 93, 117 and 141.
        tapTo(150, 69, "GameCanvas", "soundOn", Boolean.FALSE);
        GameHarness.tap(88, 93);
        assertEquals("Delete progress is disabled without a save", Boolean.FALSE, get("promptShown"));
        tapTo(88, 117, "GameCanvas", "currentScreen", Integer.valueOf(20));
        tapTo(150, 120, "GameCanvas", "levelIndex", Integer.valueOf(1));
        tapTo(50, 120, "GameCanvas", "levelIndex", Integer.valueOf(0));
        tapTo(20, 180, "GameCanvas", "currentScreen", Integer.valueOf(10));
        tapTo(20, 180, "GameCanvas", "currentScreen", Integer.valueOf(6));

        GameHarness.key(-1);
        GameHarness.key(-1);
        GameHarness.key(-1);
        tapTo(88, 115, "GameCanvas", "currentScreen", Integer.valueOf(18));
        Thread.sleep(700);
        tapTo(88, 100, "GameCanvas", "currentScene", Integer.valueOf(101));
        tapTo(20, 20, "GameCanvas", "currentScreen", Integer.valueOf(15));
        tapTo(88, 69, "GameCanvas", "currentScreen", Integer.valueOf(18));
        tapTo(150, 20, "DialogScript", "statusShown", Boolean.TRUE);
    }
}
