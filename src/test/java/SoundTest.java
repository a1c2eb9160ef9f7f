import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.Vector;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;
import org.junit.Test;

/**
 * Sound: with sound on, clips play through the emulator's MMAPI player one at a time, music
 * looping; a repeated request leaves the clip running; with sound off nothing plays. There is no
 * audio device here, so this test gives Java Sound one line that records what the emulator's
 * player does with it (registered in META-INF/services, idle outside this test).
 */
public class SoundTest {
    @Test
    public void clipsPlayOneAtATimeMusicLoopsNothingWithSoundOff() throws Exception {
        Line.on = true;
        GameHarness.start();
        GameHarness.toMainMenu(); // sound prompt: yes
        // The title's music, asked for again by the menu: the running clip is closed before the
        // next one opens (the emulator's player never reports STARTED, see below), and it loops.
        assertEquals(0, GameHarness.get("MusicPlayer", "currentIndex"));
        int n = Line.calls.size();
        assertEquals("[close, open, loop100, addLineListener, start]", Line.calls.subList(n - 5, n).toString());

        GameHarness.key(-5); // new game -> chapter card; fire enters the area with its music
        GameHarness.waitFor("GameCanvas", "currentScreen", Integer.valueOf(18), 20000);
        Thread.sleep(500);
        Line.calls.clear();
        GameHarness.key(-5);
        GameHarness.waitFor("MusicPlayer", "currentIndex", Integer.valueOf(2), 2000);
        assertEquals(101, GameHarness.get("GameCanvas", "currentScene"));
        assertEquals("[open, loop1, addLineListener, start]", Line.calls.toString()); // the loading stopped the menu's

        // A clip asked for again while its player reports STARTED (400) is left running. (The
        // emulator's own player always reports 0, so there it starts again.)
        Class<?> type = GameHarness.type("javax.microedition.media.Player");
        Object running = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, m, a) -> m.getName().equals("getState") ? Integer.valueOf(400) : null);
        GameHarness.set("MusicPlayer", "player", running);
        GameHarness.call("GameCanvas", "playClip", Integer.valueOf(2), Boolean.FALSE);
        assertSame(running, GameHarness.get("MusicPlayer", "player"));

        GameHarness.set("GameCanvas", "soundOn", Boolean.FALSE); // sound off
        Line.calls.clear();
        GameHarness.call("GameCanvas", "playClip", Integer.valueOf(12), Boolean.FALSE);
        GameHarness.call("GameCanvas", "playEffect", Integer.valueOf(9));
        assertEquals(0, Line.calls.size());
        assertSame(running, GameHarness.get("MusicPlayer", "player"));
    }

    /** Java Sound provider of one mixer whose every line is a Clip recording its calls. */
    public static class Line extends MixerProvider {
        static volatile boolean on;
        static final Vector<String> calls = new Vector<String>();
        static final Mixer.Info INFO = new Mixer.Info("test", "test", "test", "1") { };

        public Mixer.Info[] getMixerInfo() {
            return on ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
        }

        public Mixer getMixer(Mixer.Info info) {
            return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class}, (p, m, a) -> {
                if (m.getName().equals("getLine")) {
                    return Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class<?>[] {Clip.class}, (c, cm, ca) -> {
                        calls.add(cm.getName() + (cm.getName().equals("loop") ? ca[0] : ""));
                        return zero(cm.getReturnType());
                    });
                }
                return m.getName().equals("isLineSupported") ? Boolean.TRUE
                        : m.getName().equals("getMixerInfo") ? INFO : zero(m.getReturnType());
            });
        }

        private static Object zero(Class<?> r) {
            if (r == boolean.class) return Boolean.FALSE;
            if (r == int.class) return Integer.valueOf(-1);
            if (r == long.class) return Long.valueOf(0);
            if (r == float.class) return Float.valueOf(0);
            return null;
        }
    }
}
