import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Job 6: pausing the MIDlet and hiding the canvas suspends the loop; starting it again resumes
 * the loop and restarts the music that was on (the menu music, clip 0); screen 21 still answers
 * fire; in the game it opens the pause menu and puts on no other music.
 */
public class SuspendTest {
    private static Object get(String name) throws Exception {
        return GameHarness.get("GameCanvas", name);
    }

    /** What the emulator does when its window is minimised and restored, with the canvas hidden. */
    private static void suspendAndResume() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess(GameHarness.midlet);
        access.pauseApp();
        Display.getDisplay(GameHarness.midlet).setCurrent(new Form(""));
        Thread.sleep(300);
        assertEquals(Boolean.TRUE, get("suspended"));
        Object tick = get("animTick");
        Thread.sleep(400);
        assertEquals("no frames while suspended", tick, get("animTick"));
        access.startApp();
        Thread.sleep(400);
        assertEquals(Boolean.FALSE, get("suspended"));
        assertTrue("frames again", ((Integer) get("animTick")).intValue() > ((Integer) tick).intValue());
    }

    @Test
    public void suspendAndResumeInTheMenuAndTheGame() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        assertEquals(Integer.valueOf(0), get("currentMusic"));
        suspendAndResume();
        assertEquals(Integer.valueOf(6), get("currentScreen"));
        assertEquals(Boolean.TRUE, get("musicOn"));
        assertEquals(Integer.valueOf(0), get("currentMusic"));

        GameHarness.key(-2);
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(21), 2000);
        suspendAndResume();
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(6), 2000);

        GameHarness.key(-1);
        GameHarness.toGame();
        assertEquals(Integer.valueOf(-1), get("currentMusic"));
        suspendAndResume();
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(15), 2000);
        assertEquals("no menu music in the game", Integer.valueOf(-1), get("currentMusic"));
    }
}
