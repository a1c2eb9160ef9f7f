/*
 * Walks the main menu down to Exit, answers its prompt first with the default and checks that the
 * menu screen and the MIDlet remain. It then answers yes and polls until the emulator has no
 * context for the MIDlet and the game's loopState reads -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 4: Exit (83) asks prompt 39; "no" (its default) stays, "yes" ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        // Four down presses from row 0 select the fifth of the five items a fresh start lists.
        for (int i = 0; i < 4; i++) {
            GameHarness.key(-2);
        }
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "promptShown", Boolean.TRUE, 2000);
        assertEquals(Integer.valueOf(39), GameHarness.get("GameCanvas", "promptTextId"));
        // Fire takes the prompt's default answer, which this test expects to be no.
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "promptShown", Boolean.FALSE, 2000);
        Thread.sleep(300);
        assertEquals(Integer.valueOf(6), GameHarness.get("GameCanvas", "currentScreen"));
        assertNotNull(MIDletBridge.getMIDletContext(GameHarness.midlet));

        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "promptShown", Boolean.TRUE, 2000);
        // Left moves the prompt's choice to yes before fire confirms it.
        GameHarness.key(-3);
        // Only the press: the MIDlet may be gone before a release could be sent.
        MIDletBridge.getMIDletAccess(GameHarness.midlet).getDisplayAccess().keyPressed(-5);
        // The MIDlet ends asynchronously, so the context is polled every 20 ms for up to 3 s.
        long end = System.currentTimeMillis() + 3000;
        while (MIDletBridge.getMIDletContext(GameHarness.midlet) != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNull("notifyDestroyed ended the MIDlet", MIDletBridge.getMIDletContext(GameHarness.midlet));
        assertEquals(Integer.valueOf(-1), GameHarness.get("GameCanvas", "loopState"));
    }
}
