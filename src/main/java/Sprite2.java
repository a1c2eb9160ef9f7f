/*
 * A sprite sheet or a font, loaded from one archive entry (big-endian, from the given offset):
 *   u8 font (1 a font, 0 a sprite sheet)
 *   u16 frame count, then per frame: a sheet frame is s16 x, s16 y (its top left relative to the
 *       draw point), u16 width, u16 height; a font frame is u16 character (the glyph it shows)
 *   u16 animation count, then per animation: u16 step count, then per step u16 frame, u16 ms
 * No pixels are stored: a sheet frame draws as a flat box of its size in the palette colour, and
 * a font draws its glyphs with the device font.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class Sprite2 {

    /** Line layout that layoutText fills and returns, shared by every font. */
    static short[] rowLayout = new short[1000];

    /** One row of ARGB pixels, shared by the drawing helpers. */
    static int[] scratchRow = new int[192];

    /** Colours used until setPalette(short[]) gives a table, ARGB 4444. */
    private static final short[] DEFAULT_COLOURS = {
        (short) 0xFFFF, (short) 0xFFF4, (short) 0xF4FF, (short) 0xFFAF,
        (short) 0xF8F8, (short) 0xFFA4, (short) 0xFAAF, (short) 0xFCCC
    };

    /** The font that setText last prepared; fontHeight measures it. */
    private static Sprite2 textFont;

    private boolean font;
    /** Sheet: x, y, width, height per frame. Font: the character of each frame. */
    private short[] frameData;
    /** Per animation: frame and time in ms of each step. */
    short[][] animations;
    /** Per layer of the sheet: -1 switched off, otherwise on. */
    private final short[] layerValues = new short[16];

    private short[] colours = DEFAULT_COLOURS;
    /** The palette chosen by setPalette. */
    int paletteIndex;
    /** The palette frames and text are drawn with; setPalette sets it too. */
    int drawPaletteIndex;
    /** Colour set of the sheet, added to the palette. */
    int variant;
    /** Extra pixels between text lines. */
    int spacing;
    /** Width of a space between words; -1 the device font's own. */
    private int charGap = -1;
    /** Glyph set of a font: the device font style (0 plain, 1 bold, 2 italic, 3 both). */
    int fontStyle;

    /** Reads the sheet from data, starting at offset. */
    void load(byte[] data, int offset) {
        int pos = offset;
        font = data[pos++] != 0;
        int count = readShort(data, pos);
        pos += 2;
        frameData = new short[count * (font ? 1 : 4)];
        for (int i = 0; i < frameData.length; i++, pos += 2) {
            frameData[i] = (short) readShort(data, pos);
        }
        animations = new short[readShort(data, pos)][];
        pos += 2;
        for (int a = 0; a < animations.length; a++) {
            animations[a] = new short[readShort(data, pos) * 2];
            pos += 2;
            for (int i = 0; i < animations[a].length; i++, pos += 2) {
                animations[a][i] = (short) readShort(data, pos);
            }
        }
    }

    private static int readShort(byte[] data, int pos) {
        return (data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF;
    }

    /** Drops the sheet's frames and animations. */
    void release() {
        frameData = null;
        animations = null;
    }

    /** Glyphs come from the device font, so there is no cached text to free. */
    void releaseCache() {
    }

    /** Glyphs come from the device font, so there are no glyph images to free. */
    void releaseGlyphs() {
    }

    void setLayerValue(int layer, int value) {
        layerValues[layer] = (short) value;
    }

    boolean isLayerOn(int layer) {
        return layerValues[layer] >= 0;
    }

    /** Whether the layer is switched off while the sheet still holds it (until release). */
    boolean isLayerFaded(int layer) {
        return layerValues[layer] < 0;
    }

    void setVariant(int variant) {
        this.variant = variant;
    }

    void setPalette(int palette) {
        paletteIndex = palette;
        drawPaletteIndex = palette;
    }

    /** Colour table, ARGB 4444, that the palette indices pick from. */
    void setPalette(short[] colours) {
        this.colours = colours;
    }

    int getPalette() {
        return paletteIndex;
    }

    void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    int getSpacing() {
        return spacing;
    }

    void setCharGap(int gap) {
        charGap = gap;
    }

    int getFontStyle() {
        return fontStyle;
    }

    void nextFontStyle() {
        fontStyle++;
    }

    void resetFontStyle() {
        fontStyle = 0;
    }

    /** Ends a text pass: the line spacing set for it goes back to none. */
    void flush() {
        spacing = 0;
    }

    /** Prepares this font for a text; fontHeight then measures it. */
    void setText(String text) {
        textFont = this;
    }

    /** Height of a line of the font that setText last prepared. */
    static int fontHeight() {
        return textFont.font().getHeight();
    }

    int getHeight() {
        return font().getHeight();
    }

    int getAscent() {
        return font().getBaselinePosition();
    }

    private Font font() {
        return Font.getFont(Font.FACE_SYSTEM, fontStyle & 3, Font.SIZE_SMALL);
    }

    /** RGB of palette entry index, shifted by the variant. */
    private int colour(int index) {
        int n = colours.length;
        int c = colours[((index + variant) % n + n) % n];
        return (c >> 8 & 0xF) * 0x110000 | (c >> 4 & 0xF) * 0x1100 | (c & 0xF) * 0x11;
    }

    void drawFrame(Graphics g, int frame, int x, int y, int anchor) {
        drawFrame(g, frame, x, y, anchor, 0, 100);
    }

    /** Draws step step of animation anim; flags bit 1 mirrors it. */
    void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int flags) {
        drawFrame(g, animations[anim][step * 2], x, y, 0, flags, 100);
    }

    /** Draws a frame at percent of its size. */
    void drawFrameScaled(Graphics g, int frame, int x, int y, int anchor, int percent) {
        drawFrame(g, frame, x, y, anchor, 0, percent);
    }

    /** Draws a frame with its lowest fill pixel rows filled. */
    void drawFilled(Graphics g, int frame, int fill, int x, int y, int anchor) {
        drawFrame(g, frame, x, y, anchor, 0, 100);
        if (!font) {
            int width = frameData[frame * 4 + 2];
            int height = frameData[frame * 4 + 3];
            fill = Math.min(fill, height);
            int old = g.getColor();
            g.setColor(colour(frame + drawPaletteIndex + 1));
            g.fillRect(alignX(x, width, frameData[frame * 4], anchor),
                    alignY(y, height, frameData[frame * 4 + 1], anchor) + height - fill, width, fill);
            g.setColor(old);
        }
    }

    /**
     * Draws a frame. Anchor 0 places it by its own offsets; otherwise the anchor's horizontal and
     * vertical parts place its box, a missing part falling back to the offset. flags bit 1 mirrors
     * the frame about the draw point.
     */
    void drawFrame(Graphics g, int frame, int x, int y, int anchor, int flags, int percent) {
        int old = g.getColor();
        if (font) {
            int size = percent > 150 ? Font.SIZE_LARGE : percent > 100 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
            Font f = Font.getFont(Font.FACE_SYSTEM, fontStyle & 3, size);
            char c = (char) frameData[frame];
            Font oldFont = g.getFont();
            g.setFont(f);
            int left = alignX(x, f.charWidth(c), 0, anchor);
            int top = alignY(y, f.getHeight(), 0, anchor);
            g.setColor(0);
            g.drawChar(c, left + 1, top + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(colour(drawPaletteIndex));
            g.drawChar(c, left, top, Graphics.TOP | Graphics.LEFT);
            g.setFont(oldFont);
        } else {
            int width = frameData[frame * 4 + 2] * percent / 100;
            int height = frameData[frame * 4 + 3] * percent / 100;
            int offsetX = frameData[frame * 4] * percent / 100;
            if ((flags & 1) != 0) {
                offsetX = -offsetX - width;
            }
            int left = alignX(x, width, offsetX, anchor);
            int top = alignY(y, height, frameData[frame * 4 + 1] * percent / 100, anchor);
            int c = colour(frame + drawPaletteIndex);
            g.setColor(c >> 1 & 0x7F7F7F);
            g.fillRect(left, top, width, height);
            g.setColor(c);
            g.drawRect(left, top, width - 1, height - 1);
        }
        g.setColor(old);
    }

    private static int alignX(int x, int width, int offset, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - width / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - width;
        }
        if ((anchor & Graphics.LEFT) != 0) {
            return x;
        }
        return x + offset;
    }

    private static int alignY(int y, int height, int offset, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - height / 2;
        }
        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            return y - height;
        }
        if ((anchor & Graphics.TOP) != 0) {
            return y;
        }
        return y + offset;
    }

    private int charWidth(Font f, char c) {
        return c == ' ' && charGap >= 0 ? charGap : f.charWidth(c);
    }

    private int textWidth(Font f, String s, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += charWidth(f, s.charAt(i));
        }
        return width;
    }

    /** Draws s[start, end) with its top left at x, top, in the palette colour over a shadow. */
    private void drawRun(Graphics g, Font f, String s, int start, int end, int x, int top) {
        int old = g.getColor();
        Font oldFont = g.getFont();
        g.setFont(f);
        int c = colour(drawPaletteIndex);
        while (start < end) {
            int word = start;
            while (word < end && s.charAt(word) != ' ') {
                word++;
            }
            if (word > start) {
                g.setColor(0);
                g.drawSubstring(s, start, word - start, x + 1, top + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(c);
                g.drawSubstring(s, start, word - start, x, top, Graphics.TOP | Graphics.LEFT);
                x += f.substringWidth(s, start, word - start);
            }
            if (word < end) {
                x += charWidth(f, ' ');
                word++;
            }
            start = word;
        }
        g.setColor(old);
        g.setFont(oldFont);
    }

    /** Draws one line of text placed by the anchor (LEFT and TOP when a part is missing). */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        Font f = font();
        int top = (anchor & Graphics.BASELINE) != 0 ? y - f.getBaselinePosition() : alignY(y, f.getHeight(), 0, anchor);
        drawRun(g, f, s, 0, s.length(), alignX(x, textWidth(f, s, 0, s.length()), 0, anchor), top);
    }

    /**
     * Breaks text into lines no wider than width, at spaces and line feeds. Returns rowLayout:
     * [0] the line count, then per line i, [2i+1] the index in text just past the line and the
     * break after it (a running count), and [2i+2] the line's width in pixels.
     */
    short[] layoutText(String text, int width, int unused) {
        Font f = font();
        short[] out = rowLayout;
        int length = text.length();
        int lines = 0;
        int start = 0;
        while (start < length && lines * 2 + 2 < out.length) {
            int i = start;
            int w = 0;
            int lastSpace = -1;
            while (i < length && text.charAt(i) != '\n') {
                int cw = charWidth(f, text.charAt(i));
                if (w + cw > width && i > start) {
                    break;
                }
                if (text.charAt(i) == ' ') {
                    lastSpace = i;
                }
                w += cw;
                i++;
            }
            int end = i;
            int next = i;
            if (i < length && (text.charAt(i) == '\n' || text.charAt(i) == ' ')) {
                next = i + 1;
            } else if (i < length && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            }
            out[lines * 2 + 1] = (short) next;
            out[lines * 2 + 2] = (short) textWidth(f, text, start, trimEnd(text, start, end));
            lines++;
            start = next;
        }
        out[0] = (short) lines;
        return out;
    }

    private static int trimEnd(String s, int start, int end) {
        while (end > start && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\n')) {
            end--;
        }
        return end;
    }

    /** Draws lineCount lines of a layout from firstLine on, the block placed by the anchor. */
    void drawWrappedText(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount, int anchor) {
        drawWrappedTextLimited(g, s, lines, x, y, firstLine, lineCount, anchor, s.length());
    }

    /** As drawWrappedText, showing only the first revealed characters from firstLine on. */
    void drawWrappedTextLimited(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount,
            int anchor, int revealed) {
        Font f = font();
        int pitch = f.getHeight() + spacing;
        int count = Math.min(lineCount, lines[0] - firstLine);
        if (count <= 0) {
            return;
        }
        int top = alignY(y, count * pitch, 0, anchor);
        for (int line = firstLine; line < firstLine + count && revealed > 0; line++) {
            int start = line > 0 ? lines[line * 2 - 1] : 0;
            int next = lines[line * 2 + 1];
            int end = trimEnd(s, start, Math.min(next, start + revealed));
            drawRun(g, f, s, start, end, alignX(x, lines[line * 2 + 2], 0, anchor), top);
            revealed -= next - start;
            top += pitch;
        }
    }

    /** The buffer given, or a new one for an image of up to 192 x 208 ARGB 4444 pixels. */
    static short[] newBuffer(short[] buffer) {
        return buffer != null ? buffer : new short[192 * 208];
    }

    /** The buffer given, or a new row of ARGB pixels. */
    static int[] newIntBuffer(int[] buffer) {
        return buffer != null ? buffer : new int[192];
    }

    /** The first width x height pixels of pixels, in a new array. */
    static short[] copy(short[] pixels, int width, int height) {
        short[] out = new short[width * height];
        System.arraycopy(pixels, 0, out, 0, out.length);
        return out;
    }

    /**
     * Pixels transformed by a MIDP sprite transform (bit 4 swaps the axes, bit 2 mirrors the
     * source across, bit 1 up and down); width and height are those of the result.
     */
    static short[] transform(short[] pixels, int width, int height, int trans) {
        short[] out = new short[width * height];
        for (int i = 0; i < out.length; i++) {
            out[i] = pixels[sourceIndex(i, width, height, trans)];
        }
        return out;
    }

    /** As transform, for ARGB 8888 pixels. */
    static int[] transformRgb(int[] pixels, int width, int height, int trans) {
        int[] out = new int[width * height];
        for (int i = 0; i < out.length; i++) {
            out[i] = pixels[sourceIndex(i, width, height, trans)];
        }
        return out;
    }

    private static int sourceIndex(int i, int width, int height, int trans) {
        boolean swap = (trans & 4) != 0;
        int sourceWidth = swap ? height : width;
        int sourceHeight = swap ? width : height;
        int sx = swap ? i / width : i % width;
        int sy = swap ? i % width : i / width;
        if ((trans & 2) != 0) {
            sx = sourceWidth - 1 - sx;
        }
        if ((trans & 1) != 0) {
            sy = sourceHeight - 1 - sy;
        }
        return sy * sourceWidth + sx;
    }
}
