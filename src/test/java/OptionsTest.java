/*
 * Drives the options screen by key presses on the running MIDlet and reads the canvas fields
 * through GameHarness. Most steps go through keyTo, which waits for the game to act before the
 * next key. Without a save, the test toggles sound, pages through help and scrolls about. It then
 * starts a game, so a save exists, and deletes the progress. After that the list and the main menu
 * look as they did before the save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3: the options screen (10): sound on/off, help (20: pages wrap both ways, back), about (19:
 * the descriptor's version, scrolling, back), and delete progress, disabled without a save and
 * with one asking prompt 89, after which Continue is gone.
 */
public class OptionsTest {
    private static Object get(String name) throws Exception {
        return GameHarness.get("GameCanvas", name);
    }

    /**
     * Copies only the first itemCount entries, since itemBuffer can hold more slots than the list
     * uses.
     */
    private static int[] items() throws Exception {
        int[] items = new int[((Integer) get("itemCount")).intValue()];
        System.arraycopy(get("itemBuffer"), 0, items, 0, items.length);
        return items;
    }

    private static void keyTo(int keyCode, String field, Object value) throws Exception {
        GameHarness.key(keyCode);
        GameHarness.waitFor("GameCanvas", field, value, 3000);
    }

    /**
     * With a save, Continue sits above Options, so the callers pass 3 downs without a save and 4
     * with one.
     */
    private static void toOptions(int downs) throws Exception {
        for (int i = 0; i < downs; i++) {
            GameHarness.key(-2);
        }
        keyTo(-5, "currentScreen", Integer.valueOf(10));
    }

    @Test
    public void soundHelpAboutAndDeleteProgress() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        toOptions(3);
        // Without a save, Delete progress (86) stays in the list with its disabled bit.
        assertArrayEquals(new int[] {29, 86 | 0x80000000, 79, 81}, items());
        keyTo(-5, "soundOn", Boolean.FALSE);
        keyTo(-5, "soundOn", Boolean.TRUE);
        GameHarness.key(-2);
        // Down from cursor 0 lands on 2, passing over index 1.
        assertEquals("the cursor skips the disabled item", Integer.valueOf(2), get("cursor"));

        keyTo(-5, "currentScreen", Integer.valueOf(20));
        // Left from help page 0 wraps to the last page, 13, and right from 13 wraps back to 0.
        keyTo(-3, "levelIndex", Integer.valueOf(13));
        keyTo(-4, "levelIndex", Integer.valueOf(0));
        keyTo(-4, "levelIndex", Integer.valueOf(1));
        keyTo(-7, "currentScreen", Integer.valueOf(10));

        GameHarness.key(-2);
        keyTo(-5, "currentScreen", Integer.valueOf(19));
        assertTrue((String) get("currentText"), ((String) get("currentText")).indexOf("Version 1.0.0") >= 0);
        keyTo(-2, "scrollPosition", Integer.valueOf(13));
        keyTo(-1, "scrollPosition", Integer.valueOf(0));
        keyTo(-7, "currentScreen", Integer.valueOf(10));

        keyTo(-7, "currentScreen", Integer.valueOf(6));
        // The cursor was left on Options, at index 3, so three ups bring it back to the first
        // entry before toGame.
        GameHarness.key(-1);
        GameHarness.key(-1);
        GameHarness.key(-1);
        // Starting a game writes the save, so on return the options list is entered with four
        // downs.
        GameHarness.toGame();
        GameHarness.quitToMenu();
        toOptions(4);
        assertArrayEquals(new int[] {29, 86, 79, 81}, items());
        GameHarness.key(-2);
        keyTo(-5, "promptShown", Boolean.TRUE);
        assertEquals(Integer.valueOf(89), get("promptTextId"));
        GameHarness.key(-3);
        keyTo(-5, "deletedNoticeShown", Boolean.TRUE);
        keyTo(-5, "deletedNoticeShown", Boolean.FALSE);
        assertArrayEquals(new int[] {29, 86 | 0x80000000, 79, 81}, items());
        keyTo(-7, "currentScreen", Integer.valueOf(6));
        // With the progress deleted, the main menu again starts with 64 and has no Continue entry.
        assertArrayEquals(new int[] {64, 73, 74, 78, 83}, items());
    }
}
