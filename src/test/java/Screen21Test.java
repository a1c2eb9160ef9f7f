import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 7: the Extras items the main menu shows (73 and 74; 72 and 75 only with a Popup session)
 * open screen 21 with the Popup's text; fire and back return to the main menu.
 */
public class Screen21Test {
    @Test
    public void extrasOpenThePopupAndReturn() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu();
        GameHarness.key(-2);
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(21), 2000);
        assertEquals(GameHarness.call("GameCanvas", "getText", Integer.valueOf(36)), GameHarness.get("Popup", "text"));
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(6), 2000);

        GameHarness.key(-2);
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(21), 2000);
        GameHarness.key(-7);
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(6), 2000);
    }
}
