/*
 * Checks the main menu's cursor, then starts a game so a save record exists. It then checks the
 * menu's longer item list, the overwrite prompt's default "no", and that "yes" starts a new game.
 * Helpers read the canvas's static fields through GameHarness and send raw key events for holds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 2: the main menu's selection moves (one step per press, more while a key is held), New game
 * starts the game, and with a save New game first asks prompt 424, whose "no" keeps the save.
 */
public class MainMenuTest {
    private static Object get(String name) throws Exception {
        return GameHarness.get("GameCanvas", name);
    }

    /**
     * The selected row is the cursor plus the scroll offset; for example, cursor 2 with offset 1
     * selects row 3.
     */
    private static int selected() throws Exception {
        return ((Integer) get("cursor")).intValue() + ((Integer) get("cursorOffset")).intValue();
    }

    /**
     * Only the first itemCount entries of the shared itemBuffer are current, so only those are
     * copied.
     */
    private static int[] items() throws Exception {
        int[] items = new int[((Integer) get("itemCount")).intValue()];
        System.arraycopy(get("itemBuffer"), 0, items, 0, items.length);
        return items;
    }

    /**
     * Press and release are sent apart with no release in between, so the game sees one continuous
     * hold and its key repeat runs.
     */
    private static void hold(int keyCode, long ms) throws Exception {
        MIDletBridge.getMIDletAccess(GameHarness.midlet).getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess(GameHarness.midlet).getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(150);
    }

    /**
     * Reads byte 5 of the "AroundTheWorld" record; the test expects 1 once a game has started.
     */
    private static byte saveFlag() throws Exception {
        return ((byte[]) GameHarness.call("GameCanvas", "readRecord", "AroundTheWorld"))[5];
    }

    @Test
    public void movesChoosesAndAsksBeforeOverwritingTheSave() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        // No save, no cheat, no Popup session: New game, Extras 2 and 3, Options, Exit.
        assertArrayEquals(new int[] {64, 73, 74, 78, 83}, items());
        GameHarness.key(-2);
        assertEquals(1, selected());
        hold(-2, 900);
        assertEquals("held down runs on to the last item", 4, selected());
        GameHarness.key(-2);
        assertEquals("no wrap past the last item", 4, selected());
        hold(-1, 900);
        assertEquals(0, selected());

        GameHarness.toGame();
        assertEquals(1, saveFlag());
        GameHarness.quitToMenu();
        // With a save, item 95 comes first and New game moves to row 1.
        assertArrayEquals(new int[] {95, 64, 73, 74, 78, 83}, items());

        GameHarness.key(-2);
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "promptShown", Boolean.TRUE, 2000);
        assertEquals(Integer.valueOf(424), get("promptTextId"));
        // A promptChoice of 1 is the "no" answer, so fire at once keeps the save.
        assertEquals("the default answer is no", Integer.valueOf(1), get("promptChoice"));
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "promptShown", Boolean.FALSE, 2000);
        Thread.sleep(300);
        assertEquals(Integer.valueOf(6), get("currentScreen"));
        assertEquals(1, saveFlag());
        assertArrayEquals(new int[] {95, 64, 73, 74, 78, 83}, items());

        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "promptShown", Boolean.TRUE, 2000);
        // Left switches to yes, and the new game opens on scene 105 after the chapter card screen
        // (18).
        GameHarness.key(-3);
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(18), 20000);
        assertEquals(Integer.valueOf(105), get("currentScene"));
    }
}
