/*
 * Drives one launch of the MIDlet by key codes and field polling, checking the screen sequence 2,
 * 3, 4, 0 and then 6 (the main menu). It turns the sound prompt's choice from 0 to 1 before
 * confirming, so the sound flag ends false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 1: the MIDlet starts; splash, the sound prompt (answered "no" here: right, then fire; the
 * other tests answer "yes"), the loading bar, the title, then the main menu.
 */
public class StartTest {
    @Test
    public void startsThroughPromptLoadingAndTitleToTheMenu() throws Exception {
        GameHarness.start();
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(2), 5000);
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(3), 10000);
        assertEquals("the prompt's default answer is yes", Integer.valueOf(0), GameHarness.get("GameCanvas", "promptChoice"));
        GameHarness.key(-4);
        assertEquals(Integer.valueOf(1), GameHarness.get("GameCanvas", "promptChoice"));
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(4), 3000);
        // Keeps the highest barLevel sampled every 10 ms while screen 4 is current, so the check
        // below sees the peak the bar reached before the screen changed.
        int bar = 0;
        while (Integer.valueOf(4).equals(GameHarness.get("GameCanvas", "currentScreen"))) {
            bar = Math.max(bar, ((Integer) GameHarness.get("GameCanvas", "barLevel")).intValue());
            Thread.sleep(10);
        }
        assertTrue("the loading bar grew to " + bar, bar > 100);
        // Follows from confirming choice 1 at the prompt.
        assertEquals(Boolean.FALSE, GameHarness.get("GameCanvas", "soundOn"));
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(0), 1000);
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(6), 3000);
        assertEquals(Integer.valueOf(5), GameHarness.get("GameCanvas", "itemCount"));
    }
}
