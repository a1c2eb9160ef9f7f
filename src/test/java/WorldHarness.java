import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * What the world tests share: the player and other units seen through their fields, walking by
 * holding a key, new game, and starting the MIDlet again on the same record store.
 */
final class WorldHarness {
    static Object of(Object obj, String name) throws Exception {
        return field(obj, name).get(obj);
    }

    static int i(Object obj, String name) throws Exception {
        return ((Integer) of(obj, name)).intValue();
    }

    static void put(Object obj, String name, int value) throws Exception {
        field(obj, name).setInt(obj, value);
    }

    private static Field field(Object obj, String name) throws Exception {
        Field f = obj.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int scene() throws Exception {
        return ((Integer) GameHarness.get("GameCanvas", "currentScene")).intValue();
    }

    static Object player() throws Exception {
        return GameHarness.get("GameCanvas", "playerUnit");
    }

    /** The player's world pixel (axis 0 x, 1 y). */
    static int at(int axis) throws Exception {
        return i(player(), axis == 0 ? "posX" : "posY") >> 8;
    }

    /** Puts the player on a world pixel (a shortcut over ground the test does not cover). */
    static void place(int x, int y) throws Exception {
        put(player(), "posX", x << 8);
        put(player(), "posY", y << 8);
        Thread.sleep(600); // the camera catches up
    }

    /** The map unit of a group, null once removed (read from the actors, as findActor does). */
    static Object unit(int group) throws Exception {
        Object[] actors = (Object[]) GameHarness.get("GameCanvas", "actors");
        int count = ((Integer) GameHarness.get("GameCanvas", "activeSlot")).intValue();
        for (int n = 0; n < count; n++) {
            if (i(actors[n], "group") == group) {
                return actors[n];
            }
        }
        return null;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GameHarness.midlet).getDisplayAccess();
    }

    /** A key press, released at once (key() waits between: a frame's reaction can pass). */
    static void press(int key) throws Exception {
        display().keyPressed(key);
        display().keyReleased(key);
    }

    /** Holds a key until the player's axis coordinate passes target (or 3 s pass). */
    static void walk(int key, int axis, int target) throws Exception {
        int from = at(axis);
        display().keyPressed(key);
        long end = System.currentTimeMillis() + 3000;
        while ((target - at(axis)) * (target - from) > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        display().keyReleased(key);
        Thread.sleep(150);
    }

    /** From the main menu (no save): new game, the chapter card, fire into the area. */
    static void newGame() throws Exception {
        GameHarness.key(-5);
        enterArea();
    }

    /** Waits for the game screen and passes the chapter card. */
    static void enterArea() throws Exception {
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(18), 20000);
        Thread.sleep(500);
        GameHarness.key(-5);
        GameHarness.waitFor("GameCanvas", "currentScene", Integer.valueOf(101), 2000);
    }

    /** Fire until the dialog scene ends. */
    static void finishDialog() throws Exception {
        for (int n = 0; n < 20 && scene() == 103; n++) {
            GameHarness.key(-5);
        }
    }

    static byte[] record() throws Exception {
        return (byte[]) GameHarness.call("GameCanvas", "readRecord", "AroundTheWorld");
    }

    /** Ends the MIDlet as its exit does and starts it again, fresh, on the same record store. */
    static void restart() throws Exception {
        MIDlet old = GameHarness.midlet;
        GameHarness.call("GameCanvas", "stopLoop");
        Thread.sleep(300);
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((Common) instance.get(null)).initMIDlet(false);
        long end = System.currentTimeMillis() + 10000;
        while ((GameHarness.midlet = MIDletBridge.getCurrentMIDlet()) == old || GameHarness.midlet == null
                || !GameHarness.midlet.getClass().getName().equals("GameMIDlet")) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start again");
            }
            Thread.sleep(20);
        }
    }
}
