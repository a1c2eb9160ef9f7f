import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full screen canvas of the game. Runs the game loop and handles key input,
 * resource loading and basic drawing helpers.
 */
public final class GameCanvas extends FullCanvas implements InputHandler, Runnable {

    public static int frame;

    public static Sprite bgSprite;
    public static Sprite hudSprite;
    public static Sprite dialogSprite;
    public static Sprite cachedLayer;

    public static int keyCode;
    public static boolean scrollFlag;
    public static final int[] cinematicState;
    public static final int[] gameLayout;
    public static final int[] menuRowsB;
    public static int assetsLoaded;
    public static boolean autoAdvance;
    public static int trackStep;
    public static int difficulty;
    static short[] slotValues;
    static byte[] imageData;
    public static final int[] menuFlags;
    public static int[] itemPositions;
    public static int[] effectOrder;
    public static boolean menuDirty;
    public static String statusText;
    public static boolean ready;
    static byte[] rawData;
    public static boolean hintsVisible;
    public static int lives;
    public static boolean musicOn;
    static int commandCount;
    static int hintIndex;
    public static int fadeLevel;
    public static Unit actors[];
    static byte[][] spriteGroups;
    public static byte[][][] cinematicTracks;
    public static short[] cinematicIds;
    public static int eventValue;
    public static int minX, maxX, minY, maxY;
    public static int cameraX, cameraY, targetX, targetY, velX;
    static Vector touchRegions;
    static Button activeRegion;
    public static Image[] uiImage;
    public static Sprite2[] sprite2Array;
    public static Unit target;
    public static Unit cameraTarget;
    public static String currentText;
    static Image backImage;
    /**
     * Graphics object all items are currently drawn to
     */
    public static Graphics screenGraphics = null;

    /**
     * Graphics object currently in use for rendering
     */
    private static Graphics currentGraphics = null;

    /**
     * DirectGraphics object for the current drawing target
     */
    public static DirectGraphics directGraphics = null;

    /**
     * Graphics object the DirectGraphics object was created for
     */
    private static Graphics lastGraphics = null;

    /**
     * Set while the game is suspended
     */
    static boolean suspended;

    /**
     * State of the game loop; negative when the loop is stopped
     */
    static int lastKeyPressed;

    /**
     * The start time for the current frame
     */
    static long startTime;

    /**
     * Set when the game resumes; cleared after the next frame
     */
    static boolean forceRedraw;

    /**
     * The width of the current canvas, updated by sizeChanged()
     */
    private static int screenWidth = 176;

    /**
     * The height of the current canvas, updated by sizeChanged()
     */
    private static int screenHeight = 208;

    /**
     * The display the canvas is shown on
     */
    static Display display;

    /**
     * True while a frame is being painted
     */
    private static boolean appStarted;

    /**
     * Stores a reference to the MIDlet for the game
     */
    static MIDlet midlet;

    /**
     * The target interval in milliseconds between frames
     */
    private static int frameDelay = 66;

    /**
     * The last date/time the screen was repainted.
     */
    private long lastFrameTime;

    /**
     * The pause between frames. A negative value keeps the target frame rate;
     * 0 means Thread.yield() is called and >0 means sleep(delay) is called
     */
    private static int sleepMs = -1;

    /**
     * Time delta between the last two frames, limited to 0..1000 ms.
     */
    static int animFrame;

    /**
     * The start time of the previous frame.
     */
    private static long startTime2;

    /**
     * The total milliseconds the animation has been running.
     */
    static int elapsedTotal;

    /**
     * The animation frame ticker. Increases by one on each frame.
     */
    static int animTick;

    /**
     * The keys pressed, latched for the current frame
     */
    static int pressedFrame;

    /**
     * The keys released, latched for the current frame
     */
    static int releasedFrame;

    /**
     * The keys held, latched for the current frame
     */
    static int heldFrame;

    /**
     * The keys currently held. Each bit represents a key.
     */
    static int heldMask;

    /**
     * The keys pressed since the last latching. Each bit represents a key.
     */
    static int pressedMask;

    /**
     * The keys released since the last latching. Each bit represents a key.
     */
    static int releasedMask;

    /**
     * While positive, input is discarded on each frame
     */
    private static int timerMs;

    /**
     * Primary hashtable containing maps of key codes to internal game values
     */
    private static Hashtable primaryKeys;

    /**
     * Secondary hashtable containing maps of key codes to internal game values
     */
    private static Hashtable secondaryKeys;

    /**
     * Number of bits scanned in the key masks
     */
    private static int keyBits = 24;

    /**
     * Fixed point unit used for rounding
     */
    static final int tileSize;

    static Random random;
    static int hitX;
    static int hitY;

    /**
     * The shift table provided by the object loaded
     */
    private static int[] shiftTable;

    /**
     * The filename of the current data file being read.
     */
    private static String entryName;

    /**
     * An object to provide access to the data loaded
     */
    private static InputStream entryStream;

    /**
     * The mode to access the data. 1=resource, 3=byte array
     */
    private static int loadMode;

    /**
     * The data array currently loaded
     */
    private static byte[] entryData;

    /**
     * The byte offset within entryData in which to start reading
     */
    private static int dataOffset;

    /**
     * The current position within the data currently read
     */
    private static int bytePos;

    /**
     * Total number of entries in the data file
     */
    private static short entryTotal;

    /**
     * Byte offsets of the entries in the current part
     */
    private static int[] chunkOffsets;

    /**
     * Number of parts the data is broken into
     */
    private static short partCount;

    /**
     * Index of the first entry of each part
     */
    private static short[] partOffsets;

    /**
     * The part of the data file currently read
     */
    private static int partIndex;

    /**
     * The first byte of the entry last sought
     */
    static int lastByte;

    private static boolean pendingRead;

    /**
     * Scratch buffer used to skip bytes on the stream
     */
    private static byte[] scratch;

    /**
     * The table of text strings loaded. Access the string using textAt
     */
    static byte[][] textTable;

    /**
     * The bytes read by readObject. Can be incremented by the object reader.
     */
    private static int bytesRead;

    /**
     * Flag to enable image buffering
     */
    static final boolean useOffscreen;

    /**
     * Flag to indicate if the offscreen image has already been generated
     * (ie: is valid)
     */
    private static boolean initialized;

    /**
     * Offscreen image for the canvas
     */
    private static Image offscreenImage;

    /**
     * Graphics object reference of the offscreen image
     */
    private static Graphics offscreenGraphics;

    private static int busyMask;

    /**
     * Replaces all occurances of string "searchFor" with "replaceWith" in the original string
     *
     * @param original the original string where the search takes place
     * @param searchFor the string to search
     * @param replaceWith the replacement string
     * @return the resulting string
     */
    static String replaceAll(String original, String searchFor, String replaceWith) {

        String tempString;
        String returnString = original;

        int location = original.indexOf(searchFor);
        // Each pass searches again from the start of the result, so text inserted by replaceWith
        // is searched too.
        while (location != -1) {
            tempString = returnString.substring(0, location);
            tempString += replaceWith;
            tempString += returnString.substring(location + searchFor.length());
            returnString = tempString;
            location = returnString.indexOf(searchFor);
        }

        return returnString;
    }

    /**
     * Starts the game loop if it is not running yet.
     */
    protected final void start() {

        // Only a stopped loop, marked by a negative value, is started again.
        if (lastKeyPressed >= 0) {
            return; // Game already started
        }
        // Resets to the default size; sizeChanged updates it when the platform reports another.
        screenWidth = 176;
        screenHeight = 208;
        // Seeded from the clock, so each run gives a different sequence.
        seedRandom(System.currentTimeMillis());
        lastKeyPressed = 0;
        if (display != null) {
            // Without a display set, the first step is not queued.
            display.callSerially(this); // Place this thread in queue
        }
    }

    /**
     * Sets the textTable to null. Must be loaded using loadTextTable() before using again.
     * Used to trigger GC.
     */
    private static void clearTextTable() {
        textTable = null;
        runGc();
    }

    /**
     * Suspends the game if it is not suspended yet
     */
    protected static void startIfNeeded() {
        if (!suspended) {
            // Only the first call acts, so Sprite.onSuspend runs once per suspension until resume
            // clears the flag.
            suspended = true;
            Sprite.onSuspend();
        }
    }

    /**
     * Resumes the game after a suspension
     */
    protected final void resume() {
        // Don't do anything if the game is already running.
        if (suspended) {
            // Update timing information
            startTime = startTime2 = lastFrameTime = System.currentTimeMillis();

            // The timestamps were reset above so the first frame after resuming gets a small
            // animFrame instead of the length of the pause.
            suspended = false;

            setCurrentDisplay();
            // Set for one frame; run clears it after the next refresh.
            forceRedraw = true;
            // Repaints only when no paint is already running.
            if (!appStarted) {
                repaint();
            }

            // Drop previous button input
            clearInputState();
        }
    }


    /**
     * Detect vertical and horizontal size changes.
     */
    public final void sizeChanged(int newWidth, int newHeight) {
        screenWidth = newWidth;
        screenHeight = newHeight;
    }

    /**
     * Set this canvas as the current display
     */
    private void setCurrentDisplay() {
        if (display == null) {
            return;
        }
        display.setCurrent(this);
    }

    /**
     * Initialize the default key-map tables
     */
    private static void initKeyMaps() {
        createKeyMaps();
        // Primary is looked up first. The secondary codes -5 and -1..-4 give the same values as
        // the digits 5, 2, 8, 4 and 6, so either key sets the same bit.
        primaryKeys.put(new Integer('0'), new Integer(6));
        primaryKeys.put(new Integer('1'), new Integer(7));
        primaryKeys.put(new Integer('2'), new Integer(1));
        primaryKeys.put(new Integer('3'), new Integer(9));
        primaryKeys.put(new Integer('4'), new Integer(3));
        primaryKeys.put(new Integer('5'), new Integer(5));
        primaryKeys.put(new Integer('6'), new Integer(4));
        primaryKeys.put(new Integer('7'), new Integer(13));
        primaryKeys.put(new Integer('8'), new Integer(2));
        primaryKeys.put(new Integer('9'), new Integer(15));
        primaryKeys.put(new Integer('#'), new Integer(17));
        primaryKeys.put(new Integer('*'), new Integer(16));
        primaryKeys.put(new Integer(-6), new Integer(18));
        primaryKeys.put(new Integer(-7), new Integer(19));
        secondaryKeys.put(new Integer(-5), new Integer(5));
        secondaryKeys.put(new Integer(-1), new Integer(1));
        secondaryKeys.put(new Integer(-2), new Integer(2));
        secondaryKeys.put(new Integer(-3), new Integer(3));
        secondaryKeys.put(new Integer(-4), new Integer(4));
    }

    /**
     * Stop the game loop
     */
    protected static final void stopLoop() {
        lastKeyPressed = -1;
    }

    /**
     * One step of the game loop. Repaints, updates and schedules the next step;
     * once the loop is stopped the MIDlet is destroyed.
     */
    public final void run() {
        try {
            // Clears the paint guard so a paint that ended without resetting it does not block
            // later frames.
            appStarted = false;
            if (lastKeyPressed >= 0) {
                if (!suspended) {
                    repaint();
                    serviceRepaints();
                    refreshScreen();
                    forceRedraw = false;
                    long now = System.currentTimeMillis();
                    // Guards against the clock going backwards, which would otherwise stretch the
                    // sleep beyond frameDelay.
                    if (lastFrameTime > now) {
                        lastFrameTime = now;
                    }
                    // With sleepMs negative, the wait is frameDelay minus the time since the last
                    // wait ended, and never below 1 ms. At 66, a step that took 20 ms sleeps 46
                    // ms, and one that took 80 ms sleeps 1 ms.
                    if (sleepMs >= 0) {
                        if (sleepMs == 0) // Give other processes some CPU power
                        {
                            Thread.yield();
                        } else
                        {
                            Thread.sleep(sleepMs); // sleep
                        }
                    } else {
                        // Keep to the target frame rate
                        Thread.sleep(Math.max(1, (frameDelay - (now - lastFrameTime))));
                    }
                    // Taken after the sleep, so the next measurement covers only the time spent
                    // painting and updating.
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    // While suspended the loop keeps itself scheduled without painting, checking
                    // roughly every millisecond.
                    long now = System.currentTimeMillis();
                    if (lastFrameTime > now) {
                        lastFrameTime = now;
                    }
                    Thread.sleep(1);
                }
                // Schedule the next step of the loop
                display.callSerially(this);
                // Each step queues the next through callSerially instead of looping, so key events
                // are handled between steps.
                return;
            }
        } catch (final Exception e) {
            lastKeyPressed = -1;
        }
        // Reached once the loop is stopped or a step threw. The text table is dropped before the
        // MIDlet is destroyed.
        clearTextTable();
        midlet.notifyDestroyed();
    }

    /**
     * The paint method. Draws the current frame.
     */
    public final void paint(Graphics g) {
        paintFrame(g);
    }

    /**
     * Responsible for drawing the game onto the screen.
     *
     * @param g the Graphics reference of the current canvas
     */
    private void paintFrame(Graphics g) {

        // Do nothing if suspended or already painting
        if (suspended || appStarted) {
            return;
        }

        // The flag blocks a nested or overlapping paint; paints while suspended are dropped as
        // well.
        appStarted = true;

        // Latch input data
        latchInput();

        // Set and calculate base time values
        startTime = System.currentTimeMillis();

        // Example: a 5 s stall gives 1000, and a clock that stepped back gives 0, so one frame
        // never advances more than a second. elapsedTotal sums these clamped steps.
        animFrame = (int) (startTime - startTime2);
        if (animFrame < 0) {
            animFrame = 0;
        }
        if (animFrame > 1000) {
            animFrame = 1000;
        }
        startTime2 = startTime;
        elapsedTotal += animFrame;
        ++animTick;
        try {
            // Draw to the offscreen image when it is in use
            if (useOffscreen && hasActiveEffects()) {
                // With effects active the frame is drawn into the offscreen image, which is copied
                // to the screen below once it is initialized.
                screenGraphics = currentGraphics = offscreenGraphics;
            } else {
                currentGraphics = g;
                screenGraphics = g;
            }
            // Create a new DirectGraphics object when the drawing target changed
            if (directGraphics == null || lastGraphics != screenGraphics) {
                // A DirectGraphics belongs to one Graphics, so a new one is made only when the
                // target switches between the offscreen image and the screen.
                directGraphics = DirectUtils.getDirectGraphics(screenGraphics);
                lastGraphics = screenGraphics;
            }

            drawBottomBar();
            // Draw the offscreen canvas image to the screen
            if (useOffscreen && initialized) {
                if (hasActiveEffects())
                {
                    currentGraphics = screenGraphics = g;
                    drawImageAt(g, offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // busyMask is cleared once the offscreen image has been shown.
                    busyMask = 0;
                }
            }
        } catch (Exception ex) {
            // Any exception while drawing stops the loop, and run ends the MIDlet on its next
            // step.
            lastKeyPressed = -1;
        }
        appStarted = false;
    }

    private static void setSleepMs(int sleepTime) {
        sleepMs = sleepTime;
    }

    /**
     * Records a pressed key in the pressed and held key masks
     */
    protected final void keyPressed(int keyCode) {
        // Unmapped keys map to 0, so all of them share bit 0. Mapped values go up to 19, within
        // the 24 bits scanned by firstPressedKey.
        final int keyState = 1 << mapKey(keyCode);

        pressedMask |= keyState;
        heldMask |= keyState;

    }

    /**
     * Records a released key in the released mask and removes it from the held mask
     */
    protected final void keyReleased(int keyCode) {
        final int keyState = 1 << mapKey(keyCode);

        releasedMask |= keyState;
        // The held bit clears at once, but isKeyDown reads heldFrame, which keeps the bit until
        // the next latch.
        heldMask &= ~keyState;


    }

    /**
     * Latches the current keyboard state from the contributing key states
     */
    private static void latchInput() {
        // Do the latching
        pressedFrame = pressedMask;
        releasedFrame = releasedMask;
        heldFrame = heldMask;
        // Press and release bits are cleared at each latch so they last one frame; held bits carry
        // over.
        pressedMask = 0;
        releasedMask = 0;

        // While timerMs is positive, each frame's input is thrown away. It counts down by the
        // previous frame's animFrame, since latching runs before animFrame is updated, and
        // Integer.MAX_VALUE never counts down. Example: 100 with 66 ms frames drops two frames
        // (100, 34, then -32).
        if (timerMs > 0) {
            if (timerMs != Integer.MAX_VALUE) {
                timerMs -= animFrame;
            }
            clearInputState();
        }
    }

    /**
     * Initializes the key hashtables
     */
    private static void createKeyMaps() {
        secondaryKeys = new Hashtable();
        primaryKeys = new Hashtable();
    }

    private static void putKeyMapping(boolean secondary,
            int javaKey,
            int systemKey) {
        Integer gKey = new Integer(javaKey);
        Hashtable keyMap;
        // Do we use primary or secondary mapping?
        if (secondary) {
            keyMap = secondaryKeys;
        } else {
            keyMap = primaryKeys;
        }

        Integer element;
        // Remove any earlier mapping if present
        if ((element = (Integer) keyMap.get(gKey)) != null) {
            // Each key code keeps a single mapping per table.
            keyMap.remove(gKey);
        }

        // Insert it in the hashtable
        keyMap.put(gKey, new Integer(systemKey));
    }

    /**
     * Returns the mapped key for the given java key
     *
     * @param key the java key to map
     * @return the game engine expression of the key code
     */
    private static byte mapKey(final int key) {
        final Integer gKey = new Integer(key);
        Integer element;

        // Until initKeyMaps runs, every key maps to 0.
        if (primaryKeys == null) {
            return 0;
        }

        // Find this key in our tables
        if ((element = (Integer) primaryKeys.get(gKey)) != null) {
            return (byte) element.intValue();
        }
        if ((element = (Integer) secondaryKeys.get(gKey)) != null) {
            return (byte) element.intValue();
        }
        return 0;
    }

    /**
     * Clears all input state
     */
    public static void clearInputState() {
        pressedFrame = 0;
        releasedFrame = 0;
        heldFrame = 0;
        heldMask = 0;
        pressedMask = 0;
        releasedMask = 0;
    }

    /**
     * Returns true if the specified key is currently being pressed
     *
     * @param key the key number to check
     */
    public static boolean isKeyDown(final int key) {
        // Reads the latched state, so a change shows only from the next frame.
        return (heldFrame & (1 << key)) != 0;
    }

    /**
     * Returns the highest pressed key, or -1 if none
     */
    public static int firstPressedKey() {
        int key;
        if (pressedFrame == 0) {
            return -1;
        }
        // Scans bits 23 down to 0, so the highest set bit wins: bits 1 and 5 set return 5. Bits at
        // or above keyBits are never reported.
        for (key = keyBits; --key >= 0;) {
            if ((pressedFrame & (1 << key)) != 0) {
                return key;
            }
        }
        return -1;
    }

    /**
     * Returns the highest released key, or -1 if none
     */
    public static int firstReleasedKey() {
        int key;
        if (releasedFrame == 0) {
            return -1;
        }
        for (key = keyBits; --key >= 0;) {
            if ((releasedFrame & (1 << key)) != 0) {
                return key;
            }
        }
        return -1;
    }

    /**
     * Loads the given data file, reads the given entries and closes it again
     *
     * @param name the name of the data file
     * @param newArrayPos the entry to read, or -1 to read none
     * @param shiftPos the entry holding the shift table, or -1 to clear the table
     */
    private static void loadResource(String name, int newArrayPos, int shiftPos) throws Exception {
        openEntryByName(name); // open
        if (newArrayPos >= 0) {
            readObjectEntry(newArrayPos);
        }
        if (shiftPos >= 0) {
            // The shift table stays in use after the file is closed. Without a shift entry it
            // becomes null, and lookupShift can't be used.
            shiftTable = (int[]) (int[]) readObjectEntry(shiftPos);
        } else {
            shiftTable = null;
        }
        resetEntries(); // close the file
    }

    /**
     * Converts an integer value to the fixed point representation
     *
     * @param v the integer value
     * @return the fixed point representation
     */
    static final int toFixed(int v) {
        // 8 fractional bits: toFixed(3) is 768.
        return (v << 8);
    }

    /**
     * Converts a fixed point value to the nearest integer value
     *
     * @param v the fixed point value
     * @return the rounded integer value
     */
    static final int fromFixed(int v) {
        // The rounding term is half of tileSize while the shift is fixed at 8, so it adds one half
        // only when tileSize is 256. In that case fromFixed(640) = (640 + 128) >> 8 = 3.
        return (v + (tileSize >> 1)) >> 8;
    }

    /**
     * Verifies if the two numbers provided have the same signals.
     *
     * @param a the first number to compare
     * @param b the second number to compare
     * @return true if both have the same signal
     */
    private static boolean sameSign(long a, long b) {
        // The XOR has its sign bit set only when the signs differ; zero counts as positive.
        return ((a ^ b) >= 0);
    }

    /**
     * Seeds the random number generator.
     *
     * @param seed the random seed value to seed the random number generator
     */
    private static void seedRandom(long seed) {
        if (random == null) {
            random = new Random(seed);
        } else {
            random.setSeed(seed);
        }
    }

    /**
     * Returns a value taken from the shift table, shifting the argument into
     * the range of the table and scaling the result back.
     *
     * @param arg the argument of the operation; negative values return 0
     */
    static int lookupShift(int arg) {
        // Needs a loaded shiftTable of at least 256 entries, because loadResource sets it to null
        // when no shift entry is given. Each band shifts arg so the index falls in 64..255, or
        // 0..255 for the lowest band. Every extra 2 bits of right shift on the index adds 1 bit of
        // left shift on the result. For example, arg 1000000 uses shiftTable[244] << 2.
        if (arg >= 65536)
        {
            if (arg >= 16777216)
            {
                if (arg >= 268435456)
                {
                    if (arg >= 1073741824)
                    {
                        return shiftTable[arg >> 24] << 8;
                    } else {
                        return shiftTable[arg >> 22] << 7;
                    }
                } else {
                    if (arg >= 67108864)
                    {
                        return shiftTable[arg >> 20] << 6;
                    } else {
                        return shiftTable[arg >> 18] << 5;
                    }
                }
            } else {
                if (arg >= 1048576)
                {
                    if (arg >= 4194304)
                    {
                        return shiftTable[arg >> 16] << 4;
                    } else {
                        return shiftTable[arg >> 14] << 3;
                    }
                } else {
                    if (arg >= 262144)
                    {
                        return shiftTable[arg >> 12] << 2;
                    } else {
                        return shiftTable[arg >> 10] << 1;
                    }
                }
            }
        } else {
            if (arg >= 256)
            {
                if (arg >= 4096)
                {
                    if (arg >= 16384)
                    {
                        return shiftTable[arg >> 8];
                    } else {
                        return shiftTable[arg >> 6] >> 1;
                    }
                } else {
                    if (arg >= 1024)
                    {
                        return shiftTable[arg >> 4] >> 2;
                    } else {
                        return shiftTable[arg >> 2] >> 3;
                    }
                }
            } else {
                if (arg >= 0)
                {
                    return shiftTable[arg] >> 4;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * Determines the intersection between the segments (x1,y1)-(x2,y2) and
     * (a1,b1)-(a2,b2). The bounding boxes are compared first, then the
     * intersection is computed and stored in hitX and hitY.
     *
     * @return 1 if the segments intersect, 0 if they do not, -1 if they are parallel
     */
    static int intersectLines(final int x1, final int y1, final int x2, final int y2, final int a1, final int b1, final int a2, final int b2) {
        final long v1 = x2 - x1;
        final long v2 = a1 - a2;

        final int s1 = (v1 < 0) ? x2 : x1;
        final int l1 = (v1 < 0) ? x1 : x2;
        final int s2 = (v2 > 0) ? a2 : a1;
        final int l2 = (v2 > 0) ? a1 : a2;
        if (l1 < s2 || l2 < s1) {
            return 0;
        }

        final long v3 = y2 - y1;
        final long v4 = b1 - b2;

        final int up1 = (v3 < 0) ? y2 : y1;
        final int down1 = (v3 < 0) ? y1 : y2;
        final int up2 = (v4 > 0) ? b2 : b1;
        final int down2 = (v4 > 0) ? b1 : b2;
        if (down1 < up2 || down2 < up1) {
            return 0;
        }

        final long d1 = x1 - a1;
        final long d2 = y1 - b1;

        // dc3 is the cross product of the two direction vectors, with the second taken as a1-a2.
        // dc1/dc3 and dc2/dc3 are the positions of the crossing along each segment and must lie in
        // 0..1. The sign tests compare against 0 and dc3, so no division is needed until a hit is
        // known.
        final long dc1 = d1 * v4 - d2 * v2;
        final long dc3 = v3 * v2 - v1 * v4;
        if (dc3 > 0) {
            if (dc1 < 0 || dc1 > dc3) {
                return 0;
            }
        } else if (dc1 > 0 || dc1 < dc3) {
            return 0;
        }

        final long dc2 = v1 * d2 - v3 * d1;
        if (dc3 > 0) {
            if (dc2 < 0 || dc2 > dc3) {
                return 0;
            }
        } else if (dc2 > 0 || dc2 < dc3) {
            return 0;
        }
        // By here dc1 and dc2 are zero as well, so -1 means collinear segments whose boxes
        // overlap. Parallel segments apart from each other have already returned 0.
        if (dc3 == 0) {
            return -1;
        }

        // Round the divisions to the nearest value
        final long nr = dc1 * v1;
        // The correction takes the sign of nr and about half the size of dc3, so with Java's
        // truncating division the result rounds to nearest, with halves away from zero. Example:
        // (0,0)-(10,10) against (0,10)-(10,0) gives dc1 -100, dc3 -200 and nr -1000, so hitX = 0 +
        // (-1100 / -200) = 5, and hitY is 5 likewise.
        final long tempRoundingCorrection = sameSign(nr, dc3) ? dc3 >> 1 : -dc3 >> 1;
        hitX = (int) (x1 + ((nr + tempRoundingCorrection) / dc3));
        final long nz = dc1 * v3;
        final long tempRoundingCorrection2 = sameSign(nz, dc3) ? dc3 >> 1 : -dc3 >> 1;
        hitY = (int) (y1 + ((nz + tempRoundingCorrection2) / dc3));
        return 1;
    }

    /**
     * Divides two numbers in the 8 bit fixed point representation
     *
     * @param arg1 the dividend
     * @param arg2 the divisor
     * @return the rounded quotient in the same fixed point representation
     */
    private static int divideFixed(final int arg1, final int arg2) {
        // One extra bit is used to round the result
        return (int) (((long) arg1 << 8 << 1) / arg2 + 1L) >> 1;
    }

    /**
     * Returns the absolute value of a number
     *
     * @param a a number
     * @return the absolute value
     */
    static final int absValue(final int a) {
        return Math.abs(a);
    }

    /**
     * Returns the smallest between two numbers.
     *
     * @param a the first number to compare
     * @param b the second number to compare
     * @return the smaller number
     *
     */
    private static int minOf(final int a, final int b) {
        return Math.min(a, b);
    }

    /**
     * Opens the given data file from the resources. Use the read methods to
     * access the elements in the resource file
     *
     * @param n the name of the data file
     */
    private static void openEntry(String n) {
        loadMode = 1;
        openEntries(n, null, 0);
    }

    /**
     * Reads an array of bytes from a resource
     *
     * @return the array returned from the resource. null is not returned
     */
    private static byte[] readBytes(int index) {
        final int len = seekEntry(index);
        byte[] data = null;
        data = new byte[len];
        readInto(data, 0, data.length);
        return data;
    }

    /**
     * Reads an object from the given entry
     */
    private static Object readObjectAt(int index) {
        seekEntry(index);
        bytesRead = 0;
        // readObject reads straight from entryStream, outside bytePos, so the reader reports its
        // bytes through bytesRead. A wrong count makes later seeks land off target.
        Object result = readObject(entryStream);
        bytePos += bytesRead;
        return result;
    }

    /**
     * Closes the current stream and resets the read position
     */
    private static void closeStream() {
        if (entryStream != null) {
            try {
                entryStream.close();
            } catch (Exception e) {
            }
            entryStream = null;
        }
        // A freshly opened stream starts at 0, so the position is reset together with the stream.
        bytePos = 0;
    }

    /**
     * Reads the entry offsets of the current part
     */
    private static void computeChunkOffsets() {
        // Number of records in current part
        int rCount;
        // Example: entryTotal 30 and partOffsets {0, 20} give part 0 twenty entries and part 1
        // ten, so part 1 reads 11 offsets.
        if (partIndex == partCount - 1) {
            rCount = entryTotal - partOffsets[partIndex];
        } else {
            rCount = partOffsets[partIndex + 1] - partOffsets[partIndex];
        }

        // One offset more than records, to know the size of the last record
        chunkOffsets = new int[rCount + 1];
        for (int i = 0; i < rCount + 1; ++i) {
            chunkOffsets[i] = readInt32();
        }
    }

    /**
     * Retrieves a resource InputStream for the filename given.
     */
    private static InputStream getResourceStream(String filename) {
        InputStream inStream = null;
        // Class.getResourceAsStream resolves a name without a leading '/' against the package of
        // String, so data file names need one.
        inStream = "".getClass().getResourceAsStream(filename);
        return inStream;
    }

    /**
     * Loads the given object. Use the read methods to access the elements in
     * the resource file
     *
     * @param n the name of the data file
     */
    static final void openEntryByName(String n) {
        openEntry(n);
    }

    /**
     * Opens a data file and reads its header. Use the read methods to access the
     * elements in the file
     *
     * @param fileName the name of the file to open
     * @param fileData the array containing the file data, used when loading from an array
     * @param arrayOffset The starting offset within the array provided for the data
     * file.
     */
    private static void openEntries(String fileName, byte[] fileData, int arrayOffset) {
        // Nothing to do if this file is already open
        if (entryName != null && fileName != null && fileName.compareTo(entryName) == 0) {
            // A file of the same name is left open at its current position and part.
            return;
        }
        resetEntries();

        entryName = fileName;
        entryData = fileData;
        dataOffset = arrayOffset;
        entryStream = streamFor(entryName);

        // Header layout: entry count, part count and the first entry index of each part, all
        // unsigned 16-bit, followed by the chunk offsets of part 0. Stored in shorts, values above
        // 32767 turn negative.
        entryTotal = (short) readUnsignedShort();
        // Get the number of parts
        partCount = (short) readUnsignedShort();
        partOffsets = new short[partCount];
        // Read the first entry index of each part
        for (int i = 0; i < partCount; i++) {
            partOffsets[i] = (short) readUnsignedShort();
        }
        partIndex = 0;
        // Get our chunk offsets.
        computeChunkOffsets();
    }

    /**
     * Opens a stream on the data file according to the current load mode.
     *
     * @param fileName the name of the file to open
     */
    private static InputStream streamFor(String fileName)
    {
        InputStream stream = null;
        // Only modes 3 and 1 give a stream; any other mode returns null.
        if (loadMode == 3) // array
        {
            stream = new ByteArrayInputStream(entryData, dataOffset,
                    entryData.length - dataOffset);
        } else if (loadMode != 2) {
            if (loadMode == 1) // data from resource
            {
                stream = getResourceStream(fileName);
            }
        }

        return stream;
    }

    /**
     * Closes the current data file and releases its data
     */
    static final void resetEntries() {
        releaseStream();
        // If loading from an array, remove the array once finished
        if (loadMode == 3) {
            // Only array mode drops its data; resource files are reopened by name.
            entryData = null;
        }
        runGc();
    }

    /**
     * Release the current entry in the file
     */
    private static final void releaseStream() {
        closeStream(); // Close the stream
    }

    /**
     * Seeks to the given entry, returning the size of the data left to read
     */
    private static int seekEntry(int entry) {
        // Determine the part of the file this is coming from
        int myPart;
        final int backStep = partCount - 1;
        // Parts are searched from the last one down, so partOffsets must be ascending. The first
        // part whose start index is not above entry holds it.
        for (myPart = backStep; myPart >= 0; --myPart) {
            if (partOffsets[myPart] <= entry) {
                break;
            }
        }
        if (partIndex != myPart) {
            /* Close the current part */
            partIndex = myPart;
            resetEntries();
            // Part 0 is the original file, so reopen it fully
            if (partIndex == 0) {
                // entryName is cleared first so openEntries does not take its same-name early
                // return. Part 0 carries the file header, which has to be read again before its
                // chunk offsets.
                final String tempName = entryName;
                entryName = null;
                openEntryByName(tempName);
            } else {
                // Parts after the first are files named "<name>.<part>" and begin directly with
                // their chunk offsets, with no header.
                entryStream = streamFor(entryName + "." + partIndex);
                // Get the offsets for the current part
                computeChunkOffsets();
            }
        } else {
            // Reopen the stream of the current part if it was closed
            if (entryStream == null) {
                if (partIndex == 0) {
                    final String tempName = entryName;
                    entryName = null;
                    openEntryByName(tempName);
                } else {
                    entryStream = streamFor(entryName + "." + partIndex);
                }
            }
        }
        final int entryLen;

        // Determine our position within the part
        final int recordEntry = entry - partOffsets[partIndex];

        // Offsets count bytes from the start of the part's stream, including the header for part
        // 0, since they are compared with bytePos. Example: offsets {0, 10, 25} and recordEntry 1
        // give start 10 and length 15; the first byte goes to lastByte and 14 is returned.
        final int start = chunkOffsets[recordEntry];
        entryLen = chunkOffsets[recordEntry + 1] - chunkOffsets[recordEntry];
        seekTo(start);
        pendingRead = false;
        // The first byte of an entry is kept apart in lastByte
        if (entryLen > 0) {
            setLastByte(readUnsignedByte() & 0xff);
            return entryLen - 1;
        }

        return entryLen;
    }

    /**
     * Sets the last byte read
     *
     * @param b the last byte read
     */
    private static void setLastByte(final int b) {
        lastByte = b;
    }

    /**
     * Reads an array of bytes from a resource
     *
     * @return the array returned from the resource. null is not returned
     */
    static final byte[] readEntryBytes(int index) {
        return readBytes(index);
    }

    /**
     * Repositions the read pointer of an input stream
     *
     * @param pos the position at which seek to
     */
    private static void seekTo(final int pos) {
        // If we're at the position required, just return
        if (bytePos == pos) {
            return;
        }
        int toSkip;

        /*
         * Seeking backwards: close the stream and skip again from the
         * beginning.
         */
        if (bytePos > pos) {
            // An InputStream can't go back, so a backward seek reopens the stream and skips from
            // its start. closeStream has reset bytePos to 0, which makes pos the full distance.
            releaseStream(); // Close the stream
            // Seek from the beginning
            toSkip = pos;
            // Create the actual stream for reading again
            if (partIndex == 0) {
                entryStream = streamFor(entryName);
            } else {
                entryStream = streamFor(entryName + "." + partIndex);
            }
        } else {
            // Seek from the current position
            toSkip = pos - bytePos;
        }

        // Skip the requested amount
        skipBytes(toSkip);
    }

    /**
     * Skip a certain amount of bytes on the stream
     */
    private static void skipBytes(int toSkip) {
        if (toSkip == 0) {
            return; // Done already
        }
        // When loading from an array the stream can skip directly
        if (loadMode == 3) {
            // bytePos is advanced up front here. In the other modes readInto advances it as the
            // skipped bytes are read into scratch.
            bytePos += toSkip;
            try {
                while (toSkip > 0) {
                    toSkip -= entryStream.skip(toSkip);
                }
                return;
            } catch (Exception e) {
                return;
            }
        }

        // If we don't have our scratch buffer, create one
        if (scratch == null) {
            // The scratch buffer is created once and reused for every skip.
            scratch = new byte[256];
        }

        // Skip by chunks
        while (toSkip > 256) {
            readInto(scratch, 0, 256);
            toSkip -= 256;
        }

        // Skip the remaining amount
        if (toSkip > 0) {
            readInto(scratch, 0, toSkip);
        }
    }

    /**
     * Reads an unsigned byte
     *
     * @return the unsigned byte value read from the file
     */
    private static int readUnsignedByte() {
        int buf = 0;
        try {
            buf = entryStream.read();
        } catch (Exception ex) {
        }
        ++bytePos;
        return buf;
    }

    /**
     * Reads an unsigned little-endian short
     *
     * @return the unsigned short value read from the file
     */
    private static int readUnsignedShort() {
        // Java evaluates operands left to right, so the first byte read is the low byte: bytes
        // 0x34 0x12 give 0x1234.
        return (readUnsignedByte() & 0xFF)
                | ((readUnsignedByte() & 0xFF) << 8);
    }

    /**
     * Reads a little-endian 32bit integer from the data stream
     *
     * @return the integer representation
     */
    private static int readInt32() {
        // Same little-endian order over four bytes. The top byte shifted by 24 can make the result
        // negative.
        return (readUnsignedByte() & 0xFF)
                | ((readUnsignedByte() & 0xFF) << 8)
                | ((readUnsignedByte() & 0xFF) << 16)
                | ((readUnsignedByte() & 0xFF) << 24);
    }

    /**
     * Reads an array of bytes into the given array
     *
     * @param buffer the array being read into
     * @return the number of bytes requested
     */
    private static int readInto(byte[] buffer, int bufOffset, int toRead) {
        int pos = bufOffset;
        int dataLeft = toRead;
        int dataRead = 0;

        try {
            while (dataLeft > 0) {
                dataRead = entryStream.read(buffer, pos, dataLeft);
                dataLeft -= dataRead;
                pos += dataRead;
            }
        } catch (Exception ex) {
        }

        // bytePos advances by the requested count, which is also the value returned.
        bytePos += toRead;

        return toRead;
    }

    /**
     * Read an array object
     */
    private static Object readObjectEntry(int index) {
        return readObjectAt(index);
    }

    /**
     * Loads a file containing all the game text strings
     *
     * @param textFile the name of the text file to load
     */
    private static void loadTextTable(String textFile) {
        // Text is loaded once; clearTextTable must run before another file can replace it.
        if (textTable != null) {
            return;
        }
        // The text file is read through entryStream, so the open data stream is set aside and
        // restored afterwards. The text stream is opened with the current loadMode.
        InputStream prevStream = entryStream;

        entryStream = streamFor(textFile);


        // Text file layout: one count byte, then for each string one length byte and its bytes.
        // That allows at most 255 strings of at most 255 bytes each.
        int count = readUnsignedByte();
        textTable = new byte[count][];
        for (int i = 0; i < count; ++i) {
            final int len = readUnsignedByte();
            textTable[i] = new byte[len];
            readInto(textTable[i], 0, len);
        }
        try {
            entryStream.close();
        } catch (Exception e) {
        }
        entryStream = prevStream;
    }

    /**
     * Retrieves a string from the text array.
     *
     * @param Id the text Id to retrieve
     */
    static String textAt(final int Id) {
        if (Id >= textTable.length) {
            return "";
        }
        try {
            // Strings are stored as UTF-8. An Id past the table, or bytes that fail to decode,
            // give an empty string.
            return new String(textTable[Id], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Retrieves the screen width
     *
     * @return the screen width
     */
    static final int screenWidth() {
        return screenWidth;
    }

    /**
     * Retrieves the screen height
     *
     * @return the screen height
     */
    static final int screenHeight() {
        return screenHeight;
    }

    /**
     * Triggers the Java memory Garbage Collector process
     */
    static final void runGc() {
        System.gc();
    }

    /**
     * Sets the current drawing color
     *
     * @param val the color value
     */
    static final void setColor(int val) {
        screenGraphics.setColor(val);
    }

    /**
     * Sets the current drawing color from its components
     *
     * @param r the red component of the color
     * @param g the green component of the color
     * @param b the blue component of the color
     */
    private static void setRgb(int r, int g, int b) {
        // Each component must be 0..255 or it spills into the next one: 255, 128, 0 gives
        // 0xFFFF8000. Graphics.setColor ignores the top byte set here.
        screenGraphics.setColor(0xff000000 | (r << 16) | (g << 8) | b);
    }

    /**
     * Sets the clip of the current drawing target
     *
     * @param x the x coordinate of the clip
     * @param y the y coordinate of the clip
     * @param w the width to clip
     * @param h the height to clip
     */
    static final void setClipOnScreen(int x, int y, int w, int h) {
        setClipOn(screenGraphics, x, y, w, h);
    }

    /**
     * Returns the x coordinate of the current clip
     */
    static final int clipX(Graphics g) {
        return g.getClipX();
    }

    /**
     * Returns the y coordinate of the current clip
     */
    static final int clipY(Graphics g) {
        return g.getClipY();
    }

    /**
     * Returns the width of the current clip
     */
    static final int clipWidth(Graphics g) {
        return g.getClipWidth();
    }

    /**
     * Returns the height of the current clip
     */
    static final int clipHeight(Graphics g) {
        return g.getClipHeight();
    }

    /**
     * Intersects the specified rectangle with the current clip.
     *
     * @param x coordinate of the clipping rectangle
     * @param y coordinate of the clipping rectangle
     * @param w width of the clipping rectangle
     * @param h height of the clipping rectangle
     */
    static final void clipTo(Graphics g, int x, int y, int w, int h) {
        g.clipRect(x, y, w, h);
    }

    /**
     * Sets the clip to the given region
     *
     * @param x coordinate of the clipping rectangle
     * @param y coordinate of the clipping rectangle
     * @param w width of the clipping rectangle
     * @param h height of the clipping rectangle
     */
    static final void setClipOn(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Returns true if the graphics object passed is not null
     *
     * @param g the graphics object to verify
     */
    static final boolean isValid(Graphics g) {
        return (g != null);
    }

    private static void drawLineOnScreen(int x1, int y1, int x2,
            int y2) {
        // Pass the call on with the current drawing target
        drawLineOn(screenGraphics, x1, y1, x2, y2);
    }
}
