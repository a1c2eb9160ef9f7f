import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 5: the pause menu (15) opens from the left soft key or a tap top left in the game, not on
 * the chapter card; resume, in-game options (16: sound, help and back), quit to the menu (prompt
 * 98: "no" and cancel stay) and exit (prompt 39: "yes" ends the MIDlet).
 */
public class PauseTest {
    private static Object get(String name) throws Exception {
        return GameHarness.get("GameCanvas", name);
    }

    private static void keyTo(int keyCode, String field, Object value) throws Exception {
        GameHarness.key(keyCode);
        GameHarness.waitFor("GameCanvas", field, value, 3000);
    }

    @Test
    public void pauseMenuJobs() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        keyTo(-5, "currentScreen", Integer.valueOf(18));
        Thread.sleep(700);
        GameHarness.key(-6);
        assertEquals("no pause on the chapter card", Integer.valueOf(18), get("currentScreen"));
        keyTo(-5, "currentScene", Integer.valueOf(101));

        keyTo(-6, "currentScreen", Integer.valueOf(15));
        int[] items = new int[4];
        System.arraycopy(get("itemBuffer"), 0, items, 0, 4);
        assertArrayEquals(new int[] {96, 78, 61, 83}, items);
        keyTo(-5, "currentScreen", Integer.valueOf(18));
        GameHarness.tap(20, 20);
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(15), 2000);

        GameHarness.key(-2);
        keyTo(-5, "currentScreen", Integer.valueOf(16));
        keyTo(-5, "soundOn", Boolean.FALSE);
        keyTo(-5, "soundOn", Boolean.TRUE);
        // This list moves with left/right (moveSelection), as runGameOptions calls it.
        GameHarness.key(-4);
        keyTo(-5, "currentScreen", Integer.valueOf(20));
        keyTo(-7, "currentScreen", Integer.valueOf(16));
        keyTo(-7, "currentScreen", Integer.valueOf(15));

        GameHarness.key(-2);
        keyTo(-5, "promptShown", Boolean.TRUE);
        assertEquals(Integer.valueOf(98), get("promptTextId"));
        keyTo(-7, "promptShown", Boolean.FALSE);
        keyTo(-5, "promptShown", Boolean.TRUE);
        keyTo(-5, "promptShown", Boolean.FALSE);
        Thread.sleep(300);
        assertEquals(Integer.valueOf(15), get("currentScreen"));

        GameHarness.key(-2);
        keyTo(-5, "promptShown", Boolean.TRUE);
        assertEquals(Integer.valueOf(39), get("promptTextId"));
        GameHarness.key(-3);
        MIDletBridge.getMIDletAccess(GameHarness.midlet).getDisplayAccess().keyPressed(-5);
        long end = System.currentTimeMillis() + 3000;
        while (MIDletBridge.getMIDletContext(GameHarness.midlet) != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNull(MIDletBridge.getMIDletContext(GameHarness.midlet));
    }
}
