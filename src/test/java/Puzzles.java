import javax.microedition.lcdui.Display;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Steps shared by the puzzle tests: a new game reaching exploration, a level opened through the
 * entry the puzzle picker and the triggers use (Scene.start, then scene 102, run on the game's own
 * loop thread), and the puzzle scene's states reached with keys.
 */
final class Puzzles {
    private Puzzles() {
    }

    static int scene(String field) throws Exception {
        return ((Integer) GameHarness.get("Scene", field)).intValue();
    }

    static boolean flag(String field) throws Exception {
        return ((Boolean) GameHarness.get("Scene", field)).booleanValue();
    }

    static int canvas(String field) throws Exception {
        return ((Integer) GameHarness.get("GameCanvas", field)).intValue();
    }

    /** Runs a static method on the loop thread, between two loop steps, and waits for it. */
    static void onLoop(final String cls, final String method, final Object... args) throws Exception {
        final Object[] done = {null};
        Display.getDisplay(GameHarness.midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    GameHarness.call(cls, method, args);
                    done[0] = Boolean.TRUE;
                } catch (Exception e) {
                    done[0] = e;
                }
            }
        });
        while (done[0] == null) {
            Thread.sleep(10);
        }
        if (done[0] instanceof Exception) {
            throw (Exception) done[0];
        }
    }

    /** Starts the MIDlet if needed and, from the start, plays into exploration (scene 101). */
    static void inGame() throws Exception {
        GameHarness.start();
        if (canvas("currentScreen") != 18) {
            GameHarness.toMainMenu();
            GameHarness.toGame();
        }
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(101), 8000);
        Thread.sleep(300);
    }

    static void waitState(int state) throws Exception {
        GameHarness.waitFor("Scene", "state", Integer.valueOf(state), 8000);
    }

    /** Waits through the title card and the loading, then fire opens the puzzle text (state 4). */
    static void toText() throws Exception {
        waitState(2);
        long end = System.currentTimeMillis() + 8000;
        while (scene("loadStep") <= 25 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        GameHarness.key(-5);
        waitState(4);
    }

    /** Opens a level the way the puzzle picker does and goes on to its text. */
    static void open(int level) throws Exception {
        onLoop("Scene", "start", Integer.valueOf(level), null, null);
        onLoop("GameCanvas", "setState", Integer.valueOf(102));
        toText();
    }

    /** From the text, the right soft key starts the puzzle; fire passes a tutorial. */
    static void play() throws Exception {
        GameHarness.key(-7);
        long end = System.currentTimeMillis() + 5000;
        while (scene("state") != 5 && scene("state") != 6 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (scene("state") == 5) {
            GameHarness.key(-5);
            waitState(6);
        }
        Thread.sleep(200);
    }

    /** Moves a cursor field with a key until it holds the value. */
    static void moveTo(String field, int value, int key) throws Exception {
        for (int i = 0; i < 12 && scene(field) != value; i++) {
            GameHarness.key(key);
        }
    }

    /** Enters a digit on the type 1 keypad: cells 0 to 8 hold 1 to 9 and cell 9 holds 0. */
    static void digit(int digit) throws Exception {
        int cell = digit == 0 ? 9 : digit - 1;
        if (scene("keypadCursor") / 5 != cell / 5) {
            GameHarness.key(cell / 5 == 1 ? -4 : -3);
        }
        moveTo("keypadCursor", cell, scene("keypadCursor") < cell ? -2 : -1);
        GameHarness.key(-5);
    }

    /** Enters a digit on the keypad and submits it with the right soft key: the result page shows. */
    static void submit(int digit) throws Exception {
        digit(digit);
        GameHarness.key(-7);
        waitState(8);
        Thread.sleep(300);
    }

    /** Result page (state 8): fire goes on; a failure then asks to retry, answered yes or no. */
    static void retry(boolean yes) throws Exception {
        GameHarness.key(-5);
        if (!yes) {
            GameHarness.key(-3);
        }
        GameHarness.key(-5);
    }

    /** After a solve: fire on the result page, then fire on the solved panel. */
    static void leaveSolved() throws Exception {
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "levelCompleteShown", Boolean.TRUE, 3000);
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(101), 3000);
    }

    /** Holds one key while another is pressed and released (the river cursors move so). */
    static void chord(int held, int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(GameHarness.midlet).getDisplayAccess();
        display.keyPressed(held);
        GameHarness.key(key);
        display.keyReleased(held);
    }
}
