import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The MIDlet starts in the emulator and its loop reaches the splash screen. */
public class StartTest {
    @Test
    public void startsAndShowsTheSplash() throws Exception {
        GameHarness.start();
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(2), 5000);
        assertEquals(Integer.valueOf(2), GameHarness.get("GameCanvas", "targetScreen"));
    }
}
