import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends FullCanvas implements InputHandler, Runnable {

    public static int gameMode;
    public static GameWorld world;
    public static int frameCount;
    public static boolean active;
    public static int level;
    static byte[] buffer;
    public static short[] shortBuffer;
    public static int status;
    static GameScreen screen;
    public static GameObject currentObject;
    static Graphics bufferGraphics;
    public static long lastTime;
    public static Graphics screenGraphics = null;
    public static DirectGraphics directGraphics = null;
    static long frameTime;

    final static void drawLineOn(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    final static void fillRectOnScreen(int x, int y, int width, int height) {
        fillRectOn(screenGraphics, x, y, width, height);
    }

    final static void fillRectOn(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    final static void drawRectOnScreen(int x, int y, int width, int height) {
        drawRectOn(screenGraphics, x, y, width, height);
    }

    private static void drawRectOn(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }

    final static void fillArcOnScreen(int x, int y, int width, int height, int startAngle, int arcAngle) {
        fillArcOn(screenGraphics, x, y, width, height, startAngle, arcAngle);
    }

    private static void fillArcOn(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    final static void drawArcOnScreen(int x, int y, int width, int height, int startAngle, int arcAngle) {
        drawArcOn(screenGraphics, x, y, width, height, startAngle, arcAngle);
    }

    private static void drawArcOn(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle) {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    final static void drawImageAt(Graphics g, Image img, int img_x, int img_y, int anchor) {
        drawImageAtFlagged(g, img, img_x, img_y, anchor, true);
    }

    final static void drawImageAtFlagged(Graphics g, Image img, int img_x, int img_y, int anchor,
            boolean xyCheck) {
        try {
            // Any exception from drawImage, such as a null image, draws nothing instead of
            // propagating.
            g.drawImage(img, img_x, img_y, anchor);
        } catch (Exception e) {
        }
    }

    final static void fillTriangleOnScreen(int x1, int y1, int x2, int y2, int x3, int y3) {
        screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    final static Image createImageFromRgb(int[] rgb, int width, int height, boolean processAlpha) {
        Image img = null;
        img = Image.createRGBImage(rgb, width, height, processAlpha);

        return img;
    }

    final static void drawRgbOn(Graphics g, int[] rgbData,
            int offset, int scanlength, int x, int y,
            int width, int height, boolean processAlpha) {
        drawRgbOnWithMode(g, rgbData, offset, scanlength, x, y, width, height, processAlpha, true, 0);
    }

    final static void drawRgbOnWithMode(Graphics g, int[] rgbData,
            int offset, int scanlength, int x, int y,
            int width, int height, boolean processAlpha, boolean invert, int trans) {
        drawRgbOnWithModeAndAlpha(g, rgbData, offset, scanlength, x, y, width, height, processAlpha, invert, trans, -1);
    }

    private static void drawRgbOnWithModeAndAlpha(Graphics g, int[] rgbData,
            int offset, int scanlength, int x, int y,
            int width, int height, boolean processAlpha, boolean invert, int trans, int alpha) {
        drawRgbOnFull(g, rgbData, offset, scanlength, x, y, width, height, processAlpha, invert, trans, alpha, true);
    }

    final static void drawRgbOnFull(Graphics g, int[] rgbData,
            int offset, int scanlength, int x, int y,
            int width, int height, boolean processAlpha, boolean alphaRemove, int trans, int alpha, boolean dither) {
        // With trans 0 the caller's array is drawn unchanged.
        if (trans != 0) {
            // transforms with bit 4 set swap width and height
            if ((trans & 4) != 0) {
                int temp = width;
                width = height;
                height = temp;
                scanlength = width;
            }
            rgbData = Sprite2.transformRgb(rgbData, width, height, trans);
        }
        g.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
    }

    public final static void readImageRgb(Image im, int[] rgb, int offset,
            int scanlength, int x, int y,
            int width, int height) {
        im.getRGB(rgb, offset, scanlength, x, y, width, height);
    }

    private static Image cachedImage = null;
    private static InputStream entryStream;
    private static int bytesRead;

    /**
     * Header byte: the high nibble is t, the low three bits are f, and bit 3 selects a 16-bit
     * length over an 8-bit one. f 0 is byte[], f 1 is short[], f 2 is int[]. Any other f gives a
     * nested array whose element kind is f & 3 (0 byte, 1 short, otherwise int); t == 2 means two
     * levels, otherwise three. Example: 0x2C has t 2, a 16-bit length and f 4, so it is a
     * byte[][].
     */
    private static Object readObject(InputStream dis) {
        Object ret = null;
        try {
            int b = readByte(dis);
            int t = b >> 4;
            int f = b & 7;
            int length;
            if ((b & 8) != 0) {
                length = readShort(dis);
            } else {
                length = readByte(dis);
            }
            switch (f) {
                default: {
                    switch (f & 3) {
                        default: {
                            if (t == 2) {
                                int array[][] = new int[length][];
                                for (int i = 0; i < length; i++) {
                                    // Every element carries its own header and is read
                                    // recursively.
                                    array[i] = (int[]) readObject(dis);
                                }
                                ret = array;
                            } else {
                                int array[][][] = new int[length][][];
                                for (int i = 0; i < length; i++) {
                                    array[i] = (int[][]) readObject(dis);
                                }
                                ret = array;
                            }
                            break;
                        }
                        case 0: {
                            if (t == 2) {
                                byte array[][] = new byte[length][];
                                for (int i = 0; i < length; i++) {
                                    array[i] = (byte[]) readObject(dis);
                                }
                                ret = array;
                            } else {
                                byte array[][][] = new byte[length][][];
                                for (int i = 0; i < length; i++) {
                                    array[i] = (byte[][]) readObject(dis);
                                }
                                ret = array;
                            }
                            break;
                        }
                        case 1: {
                            if (t == 2) {
                                short array[][] = new short[length][];
                                for (int i = 0; i < length; i++) {
                                    array[i] = (short[]) readObject(dis);
                                }
                                ret = array;
                            } else {
                                short array[][][] = new short[length][][];
                                for (int i = 0; i < length; i++) {
                                    array[i] = (short[][]) readObject(dis);
                                }
                                ret = array;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 0: {
                    byte array[] = new byte[length];
                    for (int i = 0; i < length; i++) {
                        array[i] = (byte) readByte(dis);
                    }
                    ret = array;
                    break;
                }
                case 1: {
                    short array[] = new short[length];
                    if (t == 0) {
                        for (int i = 0; i < length; i++) {
                            array[i] = (short) (byte) readByte(dis);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            array[i] = (short) readShort(dis);
                        }
                    }
                    ret = array;
                    break;
                }
                case 2: {
                    int array[] = new int[length];
                    if (t == 0) {
                        for (int i = 0; i < length; i++) {
                            // With t 0 or 1 the values are sign-extended from narrower stored
                            // widths.
                            array[i] = (byte) readByte(dis);
                        }
                    } else if (t == 1) {
                        for (int i = 0; i < length; i++) {
                            array[i] = (short) readShort(dis);
                        }
                    } else {
                        for (int i = 0; i < length; i++) {
                            array[i] = readInt(dis);
                        }
                    }
                    ret = array;
                    break;
                }
            }
        } catch (Exception e) {
        }
        // ret is only set once an array is complete, so any exception inside this level returns
        // null.
        return ret;
    }

    private static int readByte(InputStream dis) throws Exception {
        int b = dis.read();
        if (b >= 0) {
            bytesRead++;
        }
        return b;
    }

    private static int readShort(InputStream dis) throws Exception {
        // Little-endian and unsigned: bytes 0x34, 0x12 give 0x1234, and callers cast to short to
        // get the sign.
        return (readByte(dis) & 0xff) | ((readByte(dis) & 0xff) << 8);
    }

    private static int readInt(InputStream dis) throws Exception {
        return (readByte(dis) & 0xff) | ((readByte(dis) & 0xff) << 8) | ((readByte(dis) & 0xff) << 16) | ((readByte(dis) & 0xff) << 24);
    }

    private static int readFully(InputStream dis, byte buf[], int ptr, int length) {
        int ofs = length;
        int amt = 0;
        try {
            while (ofs > 0) {
                amt = dis.read(buf, ptr, ofs);
                ofs -= amt;
                ptr += amt;
            }
        } catch (Exception e) {
        }
        // Counts the full requested length, whatever the loop actually read.
        bytesRead += length;
        return length;
    }

    private static String textLabel0;
    private static String textLabel1;
    private static String textLabel2;
    private static String textLabel3;
    private static String textLabel4;
    private static String textLabel5;
    private static String textLabel6;
    private static String textLabel7;
    private static String textLabel8;
    private static String textLabel9;
    private static String textLabel10;
    private static String textLabel11;
    private static String textLabel12;
    private static String textLabel13;
    private static String textLabel14;

    private static String getTextLabel(int i) {
        switch (i) {
            case 0:
                return textLabel0;
            case 1:
                return textLabel1;
            case 2:
                return textLabel2;
            case 3:
                return textLabel3;
            case 4:
                return textLabel4;
            case 5:
                return textLabel5;
            case 6:
                return textLabel6;
            case 7:
                return textLabel7;
            case 8:
                return textLabel8;
            case 9:
                return textLabel9;
            case 10:
                return textLabel10;

            case 11:
                return textLabel11;
            case 12:
                return textLabel12;
            case 13:
                return textLabel13;
            case 14:
                return textLabel14;
        }
        // Indices outside 0 to 14 give null.
        return null;
    }

    private static final int MAX_ENTRIES = 32;
    private static int[] entryIndex;
    private static byte[][] entryData;
    private static int[][] entryOffsets;
    static int entryLength[];

    private static void loadEntry(String file, int entry) {
        // The clear has to run first: it does nothing until the tables exist, and they are created
        // below just before readEntry writes into them.
        clearEntry(entry);
        openResource(file);
        seekEntry(entry);
        if (entryIndex == null) {
            entryIndex = new int[MAX_ENTRIES];
            for (int i = 0; i < MAX_ENTRIES; i++) {
                // -1 marks an entry with no slot loaded.
                entryIndex[i] = -1;
            }
            entryData = new byte[MAX_ENTRIES][];
            entryOffsets = new int[MAX_ENTRIES][];
            entryLength = new int[MAX_ENTRIES];
        }
        entryIndex[entry] = readEntry(entryStream);
        closeResource();
    }

    private static void reloadEntry(String file, int entry) {
        // Does nothing until loadEntry has created the tables. The old slot is not cleared;
        // readEntry overwrites it.
        if (entryIndex == null || entryData == null) {
            return;
        }
        openResource(file);
        seekEntry(entry);
        entryIndex[entry] = readEntry(entryStream);
        closeResource();
    }

    private static int readEntry(InputStream dis) {
        int entry2 = 0;
        try {
            // The slot comes from the stream, not from the caller, and it is what loadEntry stores
            // in entryIndex.
            entry2 = readByte(dis);
            entryLength[entry2] = readInt(dis);
            // The 2048 cap matches the 11-bit string index in lookupString.
            if (entryLength[entry2] > 2048) {
                entryLength[entry2] = 2048;
            }
            // Entry 0 stays 0, so string s spans offsets[s] up to offsets[s + 1], and the last
            // offset is the data size. Example: count 2 with offsets 0, 5, 9 gives 9 bytes, and
            // string 1 is bytes 5 to 8.
            entryOffsets[entry2] = new int[entryLength[entry2] + 1];
            for (int i = 1; i < entryLength[entry2] + 1; i++) {
                entryOffsets[entry2][i] = readInt(dis);
            }
            entryData[entry2] = new byte[entryOffsets[entry2][entryLength[entry2]]];
            readFully(dis, entryData[entry2], 0, entryData[entry2].length);
        } catch (Exception e) {
        }
        return entry2;
    }

    private static void loadEntryAt(String file, int entry) {
        loadEntry(file, entry);
    }

    private static void refreshEntry(String file, int entry) {
        reloadEntry(file, entry);
    }

    static String charsetName;

    private static void setCharsetName(String charsetName) {
        GameCanvas.charsetName = charsetName;
    }

    private static String decodeUtf8(byte[] data, int offset, int length) {
        // Every decoded char consumes at least one input byte, so length chars is always enough
        // room.
        char[] decoded = new char[length]; // may not be correct UTF-8, but it won't be longer than the string
        int output = 0;
        for (int i = offset, stop = offset + length; i < stop;) {
            if ((data[i] & 0x80) == 0) {
                decoded[output++] = (char) data[i++];
            } else if ((data[i] & 0xE0) == 0xE0 && i + 2 < stop && (data[i + 1] & 0xC0) == 0x80 && (data[i + 2] & 0xC0) == 0x80) {
                decoded[output++] = (char) (((data[i] & 0x0F) << 12) | ((data[i + 1] & 0x3F) << 6) | (data[i + 2] & 0x3F));
                i += 3;
            } else if ((data[i] & 0xC0) == 0xC0 && i + 1 < stop && (data[i + 1] & 0xC0) == 0x80) {
                decoded[output++] = (char) (((data[i] & 0x1F) << 6) | (data[i + 1] & 0x3F));
                i += 2;
            } else {
                // A lone continuation byte, a four-byte lead or a sequence cut off at the end
                // discards the whole string, not just that character.
                return ""; // invalid UTF-8
            }
        }
        return new String(decoded, 0, output);
    }

    static String lookupString(int s) {
        // The top bits pick the slot and the low 11 bits pick the string. Example: (3 << 11) | 5 =
        // 6149 gives slot 3, string 5.
        int id = s >> 11;
        s = s & 0x7ff;
        try {
            int stringLength = entryOffsets[id][s + 1] - entryOffsets[id][s];
            if (stringLength == 0) {
                return null;
            }
            if (!charsetName.equals("UTF-8")) {
                return new String(entryData[id], entryOffsets[id][s], stringLength, charsetName);
            }
            return decodeUtf8(entryData[id], entryOffsets[id][s], stringLength);
        } catch (Exception e) {
            return null;
        }
    }

    private static void clearEntry(int entry) {
        if (entryIndex == null) {
            return;
        }
        int slot = entryIndex[entry];
        if (slot == -1) {
            return;
        }
        entryOffsets[slot] = null;
        entryData[slot] = null;
        entryLength[slot] = 0;
        entryIndex[entry] = -1;
    }

    private static String formatWithOneArg(String s, String arg0) {
        return formatWithArgs(s, new String[]{arg0});
    }

    /**
     * Replaces %s0 to %s9 with arg[digit]; any other % is copied unchanged. Example: "%s0 of %s1"
     * with {"3", "5"} gives "3 of 5". A digit beyond arg's length throws.
     */
    private static String formatWithArgs(String s, String[] arg) {
        String ret = "";
        int prevMatch2 = 0;

        int start = s.indexOf('%');
        if (start < 0) {
            return s;
        }
        for (int last = 0;;) {
            prevMatch2 = -1;
            start = s.indexOf('%', start);
            // A % as the last character is copied as text.
            if (start < 0 || start == s.length() - 1) {
                ret += s.substring(last);
                break;
            }
            char c = s.charAt(start + 1);
            if (c == 's') {
                int arg2 = -1;
                if (start + 2 < s.length()) {
                    c = s.charAt(start + 2);
                    arg2 = c - '0';
                }

                if (arg2 < 0 || arg2 > 9) {
                    prevMatch2 = ++start;
                } else {
                    ret += s.substring(last, start);
                    ret += arg[arg2];
                    last = start + 3;
                    prevMatch2 = last;
                }
            } else {
                prevMatch2 = ++start;
            }

            if (prevMatch2 < 0) {
                break;
            }
            start = prevMatch2;
        }
        return ret;
    }

    private static RecordStore recordStore;

    private static byte[] readRecord2(String name) {
        byte[] data = null;
        try {
            openStore(name);
            if (recordStore.getNumRecords() > 0) {
                // Only record 1 is used. The store is created if it does not exist, so a fresh
                // store returns null.
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            data = null;
        }
        closeStore();
        return data;
    }

    private static void closeStore() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
        recordStore = null;
    }

    private static byte[] readRecord(String name) {
        return readRecord2(name);
    }

    private static void openStore(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    private static void writeRecord(String recordStoreName, byte[] data) {
        writeRecordRange(recordStoreName, data, 0, data.length);
    }

    private static void writeRecordRange(String recordStoreName, byte[] data, int offset, int length) {
        try {
            openStore(recordStoreName);
            if (recordStore.getNumRecords() > 0) {
                // Overwrites record 1 once it exists; otherwise the first add creates it. Failures
                // are ignored, and the store is closed either way.
                recordStore.setRecord(1, data, offset, length);
            } else {
                recordStore.addRecord(data, offset, length);
            }
        } catch (RecordStoreException e) {
        }
        closeStore();
    }

    private static int fillColor;
    private static int[] fillPattern;

    public static void setFillColor(int c) {
        // The first call always fills the pattern, even for colour 0, since fillPattern starts as
        // null.
        if (c == fillColor && fillPattern != null) {
            return;
        }
        fillColor = c;
        if (fillPattern == null) {
            fillPattern = new int[256];
        }
        for (int i = 256; i > 0;) {
            fillPattern[--i] = c;
        }
    }

    public static void paintTiledFill(Graphics g, int x, int y, int width,
            int height) {
        int nativeX = getClipXOf(g);
        int nativeY = getClipYOf(g);
        int nativeWidth = getClipWidthOf(g);
        int nativeHeight = getClipHeightOf(g);
        // Intersects the rectangle with the current clip. Example: a rect at x 10, width 100 under
        // a clip of 0 to 50 gives safeX 10 and safeWidth 40. setFillColor must have run first so
        // fillPattern exists.
        int safeX = (x > nativeX) ? x : nativeX;
        int safeY = (y > nativeY) ? y : nativeY;
        int safeWidth = ((x + width < nativeX + nativeWidth) ? (x + width) : (nativeX + nativeWidth)) - safeX;
        int safeHeight = ((y + height < nativeY + nativeHeight) ? (y + height) : (nativeY + nativeHeight)) - safeY;

        if (safeWidth > 0 && safeHeight > 0) {
            int i;
            setClipOn(g, safeX, safeY, safeWidth, safeHeight);
            // Below 256 pixels the whole area fits in the 256-entry pattern, so one drawRGB with
            // scan width safeWidth covers it.
            if (safeWidth * safeHeight < 256) {
                drawRgbOn(g, fillPattern, 0, safeWidth, safeX, safeY, safeWidth, safeHeight, true);
            } else {
                // the clip cuts the 16x16 tiles down to the fill area
                int endWidth = safeWidth + safeX;
                int endHeight = safeHeight + safeY;
                for (i = safeX; i < endWidth; i += 16) {
                    for (int j = safeY; j < endHeight; j += 16) {
                        drawRgbOn(g, fillPattern, 0, 16, i, j, 16, 16, true);
                    }
                }
            }
            // Restores the caller's clip after the fill.
            setClipOn(g, nativeX, nativeY, nativeWidth, nativeHeight);
        }
    }

    static void drawFrame(Graphics g, int x1, int y1, int x2, int y2, int color) {
        // The top byte is the alpha, passed as both alpha arguments, and the low 24 bits are the
        // colour.
        int alpha = (color >> 24) & 255;
        color &= 16777215;
        drawGradientEdge(g, x1 + 1, y1, x1 + x2, y1, color, alpha, alpha);
        drawGradientEdge(g, x1, y1, x1, y1 + y2, color, alpha, alpha);
        drawGradientEdge(g, x1 + x2, y1 + y2, x1 + x2, y1, color, alpha, alpha);
        drawGradientEdge(g, x1 + x2 + 1, y1 + y2, x1, y1 + y2, color, alpha, alpha);
    }

    static boolean pixelsModified;

    // Spreads the red channel into green and blue; a non-negative alpha also replaces or scales the alpha channel
    private static final short[] desaturatePixels(
            short[] data,
            short[] output,
            int pixels,
            int saturation,
            int alpha,
            boolean removePink,
            boolean scaleAlpha) {
        int n = pixels;
        if (alpha < 0) {
            if (saturation <= 0) {
                while (n != 0) {
                    n--;
                    // Each index is read before it is written, so output may be the same array as
                    // data.
                    short pixel = data[n];
                    int red = ((pixel & 0xf00) >> 8) & 0xf;
                    // Alpha and red are kept, and red is copied into green and blue for a full
                    // grey.
                    output[n] = (short) ((pixel & 0xff00) | (red << 4) | red);
                }
            } else if (saturation < 255) {
                while (n != 0) {
                    n--;
                    short pixel = data[n];
                    int red = ((pixel & 0xf00) >> 8) & 0xf;
                    // Moves green and blue toward red by saturation/256. Example: red 8, green 4,
                    // saturation 128 gives 8 + (-4 * 128 >> 8) = 6.
                    int green = (red + (((((pixel & 0xf0) >> 4) & 0xf) - red) * saturation >> 8)) & 0xf;
                    int blue = (red + (((pixel & 0xf) - red) * saturation >> 8)) & 0xf;
                    output[n] = (short) ((pixel & 0xff00) | (green << 4) | blue);
                }
            } else {
                // Returns the input array itself rather than output, and pixelsModified is left as
                // it was.
                output = data;
            }
        } else {
            pixelsModified = true;
            if (scaleAlpha) {
                while (n != 0) {
                    n--;
                    int red = ((data[n] & 0xf00) >> 8) & 0xf;
                    // Same scaling as tintPixels: alpha nibble 15 with alpha 128 gives 7.
                    int alphaBits = ((((data[n] >> 12) & 0xf) * alpha) >> 8) & 0xf;
                    output[n] = (short) ((alphaBits << 12) | (red << 8) | (red << 4) | red);
                }
            } else if (removePink) {
                // Keeps only the top four bits of the 8-bit alpha as the new alpha nibble.
                // Example: alpha 0xA7 gives 0xA000.
                int alphaBits = (alpha << 8) & 0xf000;
                while (n != 0) {
                    n--;
                    short pixel = data[n];
                    // Only the red and blue nibbles are tested, so any pixel with red 15 and blue
                    // 15 becomes fully transparent whatever its green and alpha.
                    if ((pixel & 0xf0f) != 0xf0f) {
                        int red = (pixel >> 8) & 0xf;
                        output[n] = (short) (alphaBits | (red << 8) | (red << 4) | red);
                    } else {
                        output[n] = 0;
                    }
                }
            } else {
                int alphaBits = (alpha << 8) & 0xf000;
                while (n != 0) {
                    n--;
                    int red = (data[n] >> 8) & 0xf;
                    output[n] = (short) (alphaBits | (red << 8) | (red << 4) | red);
                }
            }
        }
        return output;
    }

    private static final short[] tintPixels(
            short[] data,
            short[] output,
            int pixels,
            int intensity,
            boolean removePink,
            boolean isGray) {

        // Clamp
        intensity = intensity < 0 ? 0 : intensity > 255 ? 255 : intensity;

        // Pre truncate intensities
        int i = intensity & 0xFF;

        if (isGray) {
            while (pixels > 0) {
                int r0 = (data[--pixels] >> 12) & 0xf;
                // Scales the existing alpha nibble by intensity/256 and keeps the colour bits.
                // Even intensity 255 lowers alpha 15 to 14, because 15 * 255 >> 8 = 14.
                output[pixels] = (short) ((data[pixels] & 0xfff) | ((((r0 * i) >> 8) & 0xf) << 12));
            }
        } else if (removePink) {
            int ii = i << 8;
            // clear pink pixels
            int x = 0x0f0f;
            while (pixels > 0) {
                --pixels;
                // Unlike desaturatePixels, green must be 0 as well, and only alpha is ignored:
                // 0x0f0f matches but 0x0fff does not.
                if ((data[pixels] & 0xfff) != x) {
                    output[pixels] = (short) ((data[pixels] & 0xfff) | (ii & 0xf000));
                } else {
                    output[pixels] = 0;
                }
            }
        } else {
            int ii = i << 8;
            while (pixels > 0) {
                // The index on the left is evaluated before the right side, so data[pixels]
                // already uses the decremented value and each pixel maps to itself.
                output[--pixels] = (short) ((data[pixels] & 0xfff) | (ii & 0xf000));
            }
        }
        pixelsModified = true;
        return output;
    }
}
