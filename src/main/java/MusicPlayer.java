/*
 * Keeps sound clips as raw bytes with their MIME types in two parallel 17-slot arrays and plays
 * one at a time through a single shared Player. initCache must run before any slot is used.
 * playSound releases the running player before it creates a new one from the chosen slot's bytes.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class MusicPlayer {
    private static byte[][] sounds = null;

    private static Player player = null;
    private static int stopMode = -1;
    private static String[] mimeTypes = null;

    /**
     * Starts at -2 and becomes -1 on release; neither is a real slot, so a stale player is never
     * taken for the requested one.
     */
    private static int currentIndex = -2;

    /**
     * Capacity is not read: slots 0 to 16 always exist. loadSound and clearSound touch the arrays
     * without a null check, so they need this call first.
     */
    static void initCache(int capacity) {
        mimeTypes = new String[17];
        sounds = new byte[17][];
    }

    static boolean isPlaying() {
        try {
            return player != null && player.getState() == Player.STARTED;
        } catch (Exception ex) {
            return false;
        }
    }

    static void loadSound(int index) {
        if (index < 0) return;
        sounds[index] = GameCanvas.readEntryBytes(index);
        mimeTypes[index] = GameCanvas.lookupString(GameCanvas.MIME_TYPE);
    }

    static boolean hasSound(int index) {
        if (index < 0) return false;
        if (sounds == null || index >= sounds.length || sounds[index] == null) {
            return false;
        } else {
            return true;
        }
    }

    static void clearSound(int index) {
        if (index < 0 || index >= sounds.length) {
            return;
        } else {
            mimeTypes[index] = null;
            sounds[index] = null;
        }
    }

    static void playSound(int slot, int index, boolean repeat) {
        if (index < 0) return;

        try {
            // A null MIME type makes compareTo throw, and the catch below absorbs it, so the clip
            // simply does not play.
            if ((sounds == null) || (sounds[index] == null) || (mimeTypes[index].compareTo("") == 0)) return;

            // Asking again for the clip that has already started leaves it running rather than
            // restarting it.
            if ((player != null) && (currentIndex == index)) {
                if (player.getState() == Player.STARTED) return;
            }
            releasePlayer();
            stopMode = -1;

            player = Manager.createPlayer(new ByteArrayInputStream(sounds[index]), mimeTypes[index]);

            if (player != null) {
                player.setLoopCount(repeat ? 100 : 1);
                player.start();
            }
            currentIndex = index;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static final void stop() {
        releasePlayer();
    }

    private static void releasePlayer() {
        try {
            if (player == null) return;
            player.stop();
            if (stopMode == -1) {
                player.close();
                player = null;
            }
            currentIndex = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
