import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game the way the emulator runs it: MicroEmulator starts the MIDlet headless, with the
 * record store in memory, through its MIDlet class loader (so the game's own resource loading
 * works). Tests reach the game's classes through that loader, and send key and pointer events
 * through the emulator's display.
 */
final class GameHarness {
    static MIDlet midlet;

    /** Starts the MIDlet (once per test JVM) and waits until it runs. */
    static void start() throws Exception {
        if (midlet != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclasspath", "target/classes", "--propertiesjad", "Game.jad", "GameMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Field field(String cls, String name) throws Exception {
        Field f = type(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Reads a static field, e.g. get("GameCanvas", "currentScene"). */
    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /** Calls a static method by name and argument count. */
    static Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : type(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + name);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key, with loop steps between. */
    static void key(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(150);
        display().keyReleased(keyCode);
        Thread.sleep(150);
    }

    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        Thread.sleep(150);
        display().pointerReleased(x, y);
        Thread.sleep(150);
    }

    /** Waits until the static field holds the value. */
    static void waitFor(String cls, String name, Object value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!value.equals(get(cls, name))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(cls + "." + name + " is " + get(cls, name) + ", not " + value);
            }
            Thread.sleep(20);
        }
    }

    /** From the start: answers the sound prompt with fire (yes) and passes the title. */
    static void toMainMenu() throws Exception {
        waitFor("GameCanvas", "currentScreen", Integer.valueOf(3), 10000);
        key(-5);
        waitFor("GameCanvas", "currentScreen", Integer.valueOf(0), 10000);
        key(-5);
        waitFor("GameCanvas", "currentScreen", Integer.valueOf(6), 10000);
    }

    /** From the main menu with New game on the selected row: starts it and passes the chapter card. */
    static void toGame() throws Exception {
        key(-5);
        waitFor("GameCanvas", "currentScreen", Integer.valueOf(18), 20000);
        Thread.sleep(700);
        key(-5);
        waitFor("GameCanvas", "currentScene", Integer.valueOf(101), 5000);
    }

    /** From the game: pause menu (left soft), Main menu, answers prompt 98 with yes. */
    static void quitToMenu() throws Exception {
        key(-6);
        waitFor("GameCanvas", "currentScreen", Integer.valueOf(15), 2000);
        key(-2);
        key(-2);
        key(-5);
        waitFor("GameCanvas", "promptShown", Boolean.TRUE, 2000);
        key(-3);
        key(-5);
        waitFor("GameCanvas", "currentScreen", Integer.valueOf(6), 10000);
    }
}
