import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements InputHandler, Runnable
{
    public static int frame;
    public static Sprite activeLayer;
    public static Sprite cachedLayer;
    public static final int[] menuRowsB;
    public static final int[] defaultPlan;
    public static int[] activeRows;
    public static boolean hasMultiTrack;
    static byte[] imageData;
    public static final int[] effectCounts;
    public static int[] effectOrder;
    static boolean stateFlag;
    public static boolean statusFlag;
    static byte[] byteData;
    public static int stateCode;
    public static int stateTimer;
    public static int stateIndex;
    public static int stateCount;
    static Display display;
    private static Hashtable resourceTable;
    static final boolean useOffscreen;
    private static boolean initialized;
    private static int activeEffects;
    private static int[][] effectParams;
    static boolean dirty;
    static int srcWidth;
    static int srcHeight;
    private static Image offscreenImage;
    private static Graphics offscreenGraphics;
    private static int enabledBits;
    private static int busyMask;
    private static int screenWidth;
    private static int screenHeight2;

    /**
     * Scales the source pixels by the given percentages and draws them in blocks of
     * as many rows as fit into the target buffer.
     */
    private static final short[] applyZoomEffect(Graphics targetGraphics,
            short[] pixels, short[] extendedPixels,
            int offsetX, int offsetY,
            int srcWidth0, int srcHeight0,
            int scalePercent, int scalePercent0,
            int alphaLevel,
            boolean isRGB, boolean residueBLack)
    {
        int extendedLength = pixels.length;
        int extendedIndex = 0;

        // Output size is rounded up. Example: 150% of 7 gives 1050/100 = 10, remainder 50, so 11
        // columns.
        int width = scalePercent * srcWidth0 / 100 + (scalePercent * srcWidth0 % 100 != 0 ? 1 : 0);
        int height = scalePercent0 * srcHeight0 / 100 + (scalePercent0 * srcHeight0 % 100 != 0 ? 1 : 0);
        if (width <= 0 || height <= 0)
        {
            return null;
        }

        int height0;
        // extendedPixels holds as many whole output rows as fit. Each full batch is drawn and the
        // buffer is reused, so it must hold at least one row or nothing is drawn.
        if ((height0 = extendedPixels.length / width) <= 0)
        {
            return null;
        }

        int remaining = height0;
        int currentOutputY = offsetY;

        int xRatio = fixedStep(srcWidth0 << 8, width << 8);
        int yRatio = fixedStep(srcHeight0 << 8, height << 8);

/* Alpha nibble for the uniform alpha branches */
        int color0 = (alphaLevel << 8) & 0xF000;

        // A negative alphaLevel (the scale table default is -1) copies pixels unchanged and keeps
        // the caller's isRGB for drawing.
        if (alphaLevel < 0)
        {
            int yFixed = 0;
            for (int y = 0; y < height; y++)
            {
                // Positions are read with >> 8, so the steps from fixedStep are treated as 8.8
                // fixed point.
                int sourceRowOffset = srcWidth0 * (yFixed >> 8);

                int xFixed = 0;
                for (int x = 0; x < width; x++)
                {
                    int sourceIndex;
                    // The bound is the whole pixels array, not srcWidth0*srcHeight0. Reads past
                    // its end produce transparent 0 pixels.
                    if ((sourceIndex = sourceRowOffset + (xFixed >> 8)) < extendedLength)
                    {
                        extendedPixels[extendedIndex++] = pixels[sourceIndex];
                    }
                    else
                    {
                        extendedPixels[extendedIndex++] = (short) 0;
                    }
                    xFixed += xRatio;
                }

                yFixed += yRatio;

                if (--remaining == 0)  // draw the buffer once it is full
                {
                    drawPixelBlock(targetGraphics, extendedPixels, 0, width, offsetX, currentOutputY, width, height0, isRGB);
                    remaining = height0;  // reset row counter
                    currentOutputY += height0;   // advance destination y
                    extendedIndex = 0;  // reset buffer pointer
                }
            }
        }
/* Uniform alpha, every pixel kept */
        else if (!residueBLack && !isRGB)
        {
            // isRGB is forced true here so the final partial batch below is also drawn with
            // transparency.
            isRGB = true;
            int yFixed = 0;
            int sourceRowOffset = 0;
            for (int y = 0; y < height; y++)
            {
                sourceRowOffset = srcWidth0 * (yFixed >> 8);
                int xFixed = 0;
                for (int x = 0; x < width; x++)
                {
                    int sourceIndex;
                    if ((sourceIndex = sourceRowOffset + (xFixed >> 8)) < extendedLength)
                    {
                        extendedPixels[extendedIndex++] = (short) (color0 | (pixels[sourceIndex] & 0xFFF));
                    }
                    else
                    {
                        extendedPixels[extendedIndex++] = (short) 0;
                    }
                    xFixed += xRatio;
                }

                yFixed += yRatio;

                if (--remaining == 0)  // draw the buffer once it is full
                {
                    drawPixelBlock(targetGraphics, extendedPixels, 0, width, offsetX, currentOutputY, width, height0, true);
                    remaining = height0;  // reset row counter
                    currentOutputY += height0;   // advance destination y
                    extendedIndex = 0;  // reset buffer pointer
                }
            }
        }
/* Uniform alpha, pixels of the 0xF0F key color become transparent */
        else if (!residueBLack && isRGB)
        {
            isRGB = true;
            int yFixed = 0;
            int sourceRowOffset = 0;
            for (int y = 0; y < height; y++)
            {
                sourceRowOffset = srcWidth0 * (yFixed >> 8);
                int xFixed = 0;
                for (int x = 0; x < width; x++)
                {
                    int sourceIndex;
                    if ((sourceIndex = sourceRowOffset + (xFixed >> 8)) < extendedLength)
                    {
                        int color;
                        // 0xF0F in the low 12 bits is treated as a key colour and becomes fully
                        // transparent.
                        if ((color = pixels[sourceIndex] & 0x0FFF) != 0xF0F)
                        {
                            extendedPixels[extendedIndex++] = (short) (color0 | color);
                        }
                        else
                        {
                            extendedPixels[extendedIndex++] = (short) 0;
                        }
                    }
                    else
                    {
                        extendedPixels[extendedIndex++] = (short) 0;
                    }
                    xFixed += xRatio;
                }

                yFixed += yRatio;

                if (--remaining == 0)  // draw the buffer once it is full
                {
                    drawPixelBlock(targetGraphics, extendedPixels, 0, width, offsetX, currentOutputY, width, height0, true);
                    remaining = height0;  // reset row counter
                    currentOutputY += height0;   // advance destination y
                    extendedIndex = 0;  // reset buffer pointer
                }
            }
        }
        else // scale each pixel's own alpha
        {
            isRGB = true;
            int yFixed = 0;
            int sourceRowOffset = 0;
            for (int y = 0; y < height; y++)
            {
                sourceRowOffset = srcWidth0 * (yFixed >> 8);
                int xFixed = 0;
                for (int x = 0; x < width; x++)
                {
                    int sourceIndex;
                    if ((sourceIndex = sourceRowOffset + (xFixed >> 8)) < extendedLength)
                    {
                        int alphaValue;
                        // The pixel's own alpha nibble is scaled by alphaLevel/256. Example:
                        // nibble F with alphaLevel 0xFF gives 15*255 >> 8 = 14; with 0x80 it gives
                        // 7. The >> 12 sign-extends the short, and the & 0xF removes that.
                        int alphaChannel = (((alphaValue =
                                (pixels[sourceIndex] >> 12) & 0xF) * alphaLevel) >> 8);
                        alphaValue = (alphaChannel & 0xF) << 12;

                        extendedPixels[extendedIndex++] = (short) (alphaValue | (pixels[sourceIndex] & 0xFFF));
                    }
                    else
                    {
                        extendedPixels[extendedIndex++] = (short) 0;
                    }

                    xFixed += xRatio;
                }
                yFixed += yRatio;

                if (--remaining == 0)  // draw the buffer once it is full
                {
                    drawPixelBlock(targetGraphics, extendedPixels, 0, width, offsetX, currentOutputY, width, height0, true);
                    remaining = height0;  // reset row counter
                    currentOutputY += height0;   // advance destination y
                    extendedIndex = 0;  // reset buffer pointer
                }
            }
        }

        // Rows left over after the last full batch are flushed here. The method always returns
        // null, having drawn its output itself.
        if (remaining != height0)
        {
            drawPixelBlock(targetGraphics, extendedPixels, 0, width, offsetX, currentOutputY, width, height0 - remaining, isRGB);
        }

        return null;
    }

    /**
     * Applies the edge fade effect for an image.
     *
     * @param targetGraphics: gfx
     * @param pixels:         source
     * @param extendedPixels: target
     * @param offsetX:        x
     * @param offsetY:        y
     * @param imageWidth:     w
     * @param imageHeight:    h
     * @param isRGB:          rgbAlpha flag
     * @return The target array
     */
    private static final short[] applyEdgeFade(Graphics targetGraphics,
            short[] pixels, short[] extendedPixels,
            int offsetX, int offsetY,
            int imageWidth, int imageHeight,
            boolean isRGB)
    {
        // Middle
        int middle = effectParams[8][1] + (effectParams[8][2] >> 1);
        // Length
        int length = effectParams[8][2];

        int colorI = 0;

        // The fade color
        int color = effectParams[8][3] & 0xFFFFFF;
        // Reduces the 24-bit fade colour to 4444 by keeping the top nibble of each channel:
        // 0x00FFFFFF gives 0x0FFF. Since color was masked to 24 bits, the alpha term is always 0;
        // alpha is added per pixel below.
        int color0 =
                ((color & 0xFF000000) >> 16) & 0xF000 |
                        ((color & 0x00FF0000) >> 12) & 0x0F00 |
                        ((color & 0x0000FF00) >> 8) & 0x00F0 |
                        ((color & 0x000000FF) >> 4) & 0x000F;

        int colorAlpha = 0x0000;
        int value = 0;


        // Draw the normal image!
        drawPixelBlock(targetGraphics, pixels, 0, imageWidth, offsetX, offsetY, imageWidth, imageHeight, true);

        if (!isRGB)
        {
            for (int y = 0; y < imageHeight; y++)
            {
                for (int x = 0; x < imageWidth; x++)
                {
                    value = 0;
                    if (x > effectParams[8][1] && x < effectParams[8][1] + effectParams[8][2])
                    {
                        // Fully transparent pixels and pure black pixels get no fade.
                        if ((pixels[colorI] & 0xF000) != 0 && (pixels[colorI] & 0x0FFF) != 0)
                        {
                            // Alpha peaks at the middle of the band and falls linearly toward its
                            // ends. Example: length 40 at 10 pixels from the middle gives 255 -
                            // 2560/20 = 127. The strict bounds leave the band empty for length
                            // below 2, so length >> 1 is never 0 here.
                            value = 255 - (((x < middle) ? (-(x - middle)) : (x - middle)) << 8) / (length >> 1);
                        }
                    }

                    // Set the color
                    colorAlpha = value << 12;

                    extendedPixels[colorI] = (short) (colorAlpha & 0xF000 | color0);
                    colorI++;
                }
            }

        }
        else
        {
            for (int y = 0; y < imageHeight; y++)
            {
                for (int x = 0; x < imageWidth; x++)
                {
                    value = 0;
                    if (x > effectParams[8][1] && x < effectParams[8][1] + effectParams[8][2])
                    {
                        if ((pixels[colorI] & 0xF000) != 0 && (pixels[colorI] & 0x0FFF) != 0)
                        {
                            value = 255 - (((x < middle) ? (-(x - middle)) : (x - middle)) << 8) / (length >> 1);
                        }
                    }


                    // Here the fade is also scaled by the pixel's own alpha nibble. Example:
                    // nibble F and value 255 give 14.
                    colorAlpha = (((pixels[colorI] >> 12) & 0xF) * value >> 8) << 12;

                    extendedPixels[colorI] = (short) (colorAlpha & 0xF000 | color0);
                    colorI++;
                }
            }
        }

        dirty = true;

        return extendedPixels;
    }

    /**
     * Replaces every pixel whose top alpha bit is set by the given color.
     *
     * @param pixels:         source
     * @param extendedPixels: target
     * @param length:         length
     * @param color:          color
     * @return The target array
     */
    private static final short[] applyColorFill(short[] pixels, short[] extendedPixels, int length, int color)
    {
        // Only the low 16 bits of color are used, as a 4444 pixel. The default 0xFF000000
        // therefore becomes 0, a fully transparent fill.
        short alphaColor = (short) color;

        while (length > 0)
        {
            length--;

            // pixels[length] is a short, so it is sign-extended before the mask; the test is true
            // exactly when bit 15 is set, meaning an alpha nibble of 8 to F.
            if ((pixels[length] & 0xFF000000) != 0)
            {
                extendedPixels[length] = alphaColor;
            }
            else
            {
                extendedPixels[length] = pixels[length];
            }
        }
        // A fill whose alpha nibble is below F leaves partly transparent pixels, so dirty is
        // raised for the caller.
        if ((alphaColor & 0xF000) != 0xF000)
        {
            dirty = true;
        }

        return extendedPixels;
    }

    final static int redToGray(int color0)
    {
        // Copies the red byte into green and blue, keeping alpha and red. Example: 0x80123456
        // gives 0x80121212.
        int color =
                (color0 & 0x00ff0000) >> 16;
        color &= 0xFF;
        return (color0 & 0xFFFF0000) | (color << 8) | color;
    }

    /* draws the pixels at the given position */
    private final static void drawPixelBlock(Graphics targetGraphics, short[] pixels, int offset, int scanlength, int offsetX, int offsetY, int width, int height, boolean isRGB)
    {
        DirectUtils.getDirectGraphics(targetGraphics)
                .drawPixels(pixels,        // argb
                        isRGB,            // transparency mask
                        offset,           // offset
                        scanlength,       // scanlength in pixels
                        offsetX,          // destination x
                        offsetY,          // destination y
                        width,            // width
                        height,           // height
                        0,                // manipulation
                        4444);            // format
    }

    private static void initState()
    {
        activeEffects = 0;

        screenWidth = getScreenWidth();
        screenHeight2 = getScreenHeight();

        /* Allocate the memory for the table for each effect */
        effectParams = new int[13][];

        effectParams[7] = new int[3];
        resetEffect(7);

        // Edge fade effect
        effectParams[8] = new int[6];
        resetEffect(8);

        effectParams[10] = new int[2];
        resetEffect(10);

        // Scale effect
        effectParams[11] = new int[5];
        resetEffect(11);

        // Color fill effect
        effectParams[12] = new int[1];
        resetEffect(12);

        /* get the memory for an off screen image when needed */
        if (useOffscreen)
        {
            // The offscreen buffer is sized once to the screen; it is not resized later.
            offscreenImage = Image.createImage(screenWidth, screenHeight2);
            offscreenGraphics = offscreenImage.getGraphics();
        }

        enabledBits = 0;
        initialized = true;
    }

    private static void resetEffect(int i)
    {
        switch (i)
        {
            case 0:
                return;

            case 1:
                return;

            case 7:
                effectParams[i][1] =
                        effectParams[i][0] = -1;
                effectParams[i][2] = 0x0000;
                return;

            case 8: // edge fade
                // Entry 1 is the first column of the fade band, entry 2 its width and entry 3 its
                // RGB colour.
                effectParams[i][1] = 0;
                effectParams[i][2] = 40;
                effectParams[i][3] = 0x00FFFFFF;
                effectParams[i][4] = 0;
                effectParams[i][5] = 8;
                effectParams[i][0] = -1;
                return;

            case 9:
                return;

            case 10:
                effectParams[i][1] = 0xFF;
                effectParams[i][0] = -1;
                return;

            case 11: // scale
                effectParams[i][1] = 100;
                effectParams[i][2] = -1;
                effectParams[i][0] = -1;
                effectParams[i][3] = 100;
                effectParams[i][4] = 100;
                return;

            case 12:  // color fill
                effectParams[i][0] = 0xFF000000;
                return;

            default:
        }
    }

    private static void setEnabledBit(int bit)
    {
        enabledBits |= (1 << bit);
    }

    private static void clearEnabledBit(int bit)
    {
        enabledBits &= ~(1 << bit);
    }

    private static boolean hasActiveEffects()
    {
        // True while any effect 0..4 is enabled or busyMask is non-zero.
        return !((busyMask == 0) && (enabledBits == 0));
    }


    final static void enableEffect(int i)
    {
        setEffect(i, false);
    }


    /**
     * Turns the given effect on. Effects 0 to 4 are also marked in the enabled
     * bits. The second parameter resets the effect parameters as well.
     */
    private static void setEffect(int i, boolean resetParams)
    {
        activeEffects |= (1 << i);

        // 31 masks effects 0..4, so only those are mirrored in enabledBits and counted by
        // hasActiveEffects.
        if (((1 << i) & 31) != 0)
        {
            /* Set the corresponding bit */
            setEnabledBit(i);
        }

        if (resetParams)
        {
            // Reset the values
            resetEffect(i);
        }
    }


    final static void disableEffect(int i)
    {
        clearEffect(i, false);
    }

    /**
     * Turns the given effect off. The second parameter resets the effect parameters as well.
     */
    private static void clearEffect(int i, boolean resetParams)
    {
        activeEffects &= ~(1 << i);

        if (((1 << i) & 31) != 0)
        {
            // Unset the bit mask
            clearEnabledBit(i);
        }

        if (resetParams)
        {
            resetEffect(i);
        }
    }

    final static boolean isEffectEnabled(int i)
    {
        return 0 != (activeEffects & (1 << i));
    }

    final static int getEnabledMask()
    {
        // 0x1DE0 selects effects 5, 6, 7, 8, 10, 11 and 12, the ones applyEffectChain handles.
        return activeEffects & 0x1DE0;
    }


    /**
     * Stores a value for a given effect in its effect table.
     */
    private static void setEffectParam(int effect, int entry, int value)
    {
        effectParams[effect][entry] = value;
    }


    final static int getEffectParam(int effect, int entry)
    {
        return effectParams[effect][entry];
    }

    /**
     * This returns the scale x percent value.
     */
    static final int getScaleX()
    {
        int value;
        // A uniform scale other than 100 in entry 1 overrides the per-axis value in entry 3.
        if ((value = getEffectParam(11, 1)) != 100)
        {
            return value;
        }
        return getEffectParam(11, 3);
    }

    /**
     * This returns the scale y percent value.
     */
    final static int getScaleY()
    {
        int value;
        // A uniform scale other than 100 in entry 1 overrides the per-axis value in entry 4.
        if ((value = getEffectParam(11, 1)) != 100)
        {
            return value;
        }
        return getEffectParam(11, 4);
    }

    final static void setScale(int value)
    {
        // Writes the uniform and both per-axis entries so getScaleX and getScaleY agree.
        setEffectParam(11, 1, value);
        setEffectParam(11, 3, value);
        setEffectParam(11, 4, value);
    }


    private final static boolean resolveBoolFlag(boolean v, int value)
    {
        // 1 forces false and 2 forces true. Any other value, including the default -1, keeps the
        // caller's flag.
        if (value == 1)
        {
            return false;
        }
        else if (value == 2)
        {
            return true;
        }
        else
        {
            return v;
        }
    }


    final static short[] applyEffectToImage(Graphics targetGraphics, Image image, int offsetX, int offsetY, int imageWidth, int imageHeight, int spriteMirrorState, boolean isRBG, boolean residueBlack)
    {
        short[] pixels = Sprite2.newBuffer((short[]) null);
        Image canvasImage;
        Graphics gfx2D;
        // Type 0 creates a fully transparent ARGB image, so areas the image leaves uncovered read
        // back as alpha 0.
        gfx2D = (canvasImage = DirectUtils.createImage(imageWidth, imageHeight, 0)).getGraphics();
        gfx2D.drawImage(image, 0, 0, 0);
        DirectGraphics gfx3D = DirectUtils.getDirectGraphics(canvasImage.getGraphics());
        // Pixels are read as 4444, the same format drawPixelBlock writes.
        gfx3D.getPixels(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight, 4444);

        return applyEffectChain(targetGraphics, pixels, offsetX, offsetY, imageWidth, imageHeight, spriteMirrorState, isRBG, residueBlack);
    }

    final static short[] applyEffectChain(Graphics targetGraphics,
            short[] pixels,
            int offsetX, int offsetY,
            int imageWidth, int imageHeight,
            int spriteMirrorState,
            boolean drawWithRGB, boolean setResidueBlack)
    {
        short[] sourceData = pixels;

        /* Remember the image's dimension */
        srcWidth = imageWidth;
        srcHeight = imageHeight;

        // dirty starts as the caller's RGB flag; the fade and colour fill effects may raise it.
        dirty = drawWithRGB;

        /* Check if the pixels must be transformed first */
        if ((activeEffects & 0x1D80) != 0)
        {
            // Bit 0x4 of the mirror state swaps the axes, so width and height are exchanged before
            // the transform.
            if ((spriteMirrorState & 0x4) != 0)
            {
                srcWidth = imageHeight;
                srcHeight = imageWidth;
                imageWidth = srcWidth;
                imageHeight = srcHeight;
            }
            sourceData = Sprite2.transform(pixels,
                    imageWidth, imageHeight, spriteMirrorState);
        }

        short[] targetData = Sprite2.copy(sourceData, imageWidth, imageHeight);

        // Only one effect is applied per call. Precedence is 11, 10, 7, 8, then 12. Effects 5 and
        // 6 fall through to null.
        if ((activeEffects & 0x800) != 0)
        {   // Scale effect
            boolean setResidualBlack = resolveBoolFlag(setResidueBlack, effectParams[11][0]);
            // At 100% with no alpha level, the transformed source is returned without being drawn.
            if (getScaleX() == 100 && getScaleY() == 100 && effectParams[11][2] == -1)
            {
                return sourceData;
            }

            return applyZoomEffect(targetGraphics, sourceData, targetData,
                    offsetX, offsetY, imageWidth, imageHeight,
                    getScaleX(), getScaleY(),
                    effectParams[11][2], drawWithRGB, setResidualBlack);

        }
        else
        {
            if ((activeEffects & 0x400) != 0)
            {
                boolean setResidualBlack = resolveBoolFlag(setResidueBlack, effectParams[10][0]);
                return applyRawEffect(sourceData, targetData, imageWidth * imageHeight, effectParams[10][1], drawWithRGB, setResidualBlack);

            }
            else
            {
                if ((activeEffects & 0x80) != 0)
                {
                    boolean setResidualBlack = resolveBoolFlag(setResidueBlack, effectParams[7][0]);
                    return applyRedBlueEffect(sourceData, targetData, imageWidth * imageHeight, effectParams[7][2], effectParams[7][1], drawWithRGB, setResidualBlack);

                }
                else
                {
                    if ((activeEffects & 0x100) != 0)
                    {   // Edge fade effect

                        boolean setResidualBlack = resolveBoolFlag(setResidueBlack, effectParams[8][0]);
                        return applyEdgeFade(targetGraphics, sourceData, targetData,
                                offsetX, offsetY, imageWidth, imageHeight, setResidualBlack);

                    }
                    else
                    {
                        if ((activeEffects & 0x20) != 0)
                        {   // nothing is drawn here for this effect

                        }
                        else
                        {
                            if ((activeEffects & 0x40) != 0)
                            {
                                // nothing is drawn here for this effect
                            }
                            else
                            {
                                if ((activeEffects & 0x1000) != 0)
                                {   // color fill effect
                                    return applyColorFill(sourceData, targetData, imageWidth * imageHeight, effectParams[12][0]);
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }


    /**
     * Fills a rectangle with a gradient between two colors, one line at a time.
     * The colors have to be RGB values.
     *
     * @param offsetX, offsetY: position of upper-left corner of rectangle
     * @param width,height:       width and height of the rectangle
     * @param color0,color1:    beginning and ending color of the gradient
     * @param dir:            fill direction of the gradient.
     * <b>4 directions exist:</b>
     * <ol>
     * <li> 4: horizontal fill beginning with the right
     * <li> 8: horizontal fill beginning with the left
     * <li> 16: vertical fill beginning from the bottom
     * <li> 32: vertical fill beginning from the top
     * </ol>
     */
    public static void fillGradientRect(int offsetX, int offsetY, int width, int height, int color0, int color1, int dir)
    {
        // The colors from the first color
        int r0, g0, b0;
        // The colors from the last color
        int r1, g1, b1;
        // The color steps
        int rB, gB, bB;
        // The current color (fixed 16 point)
        int rC, gC, bC;
        // Save the endpoints for x and y
        int endX, endY;


        /* Get the RGB values of both colors */
        r0 = (color0 >> 16) & 0xFF;
        g0 = (color0 >> 8) & 0xFF;
        b0 = (color0 >> 0) & 0xFF;
        r1 = (color1 >> 16) & 0xFF;
        g1 = (color1 >> 8) & 0xFF;
        b1 = (color1 >> 0) & 0xFF;

        /* Calculate the color difference values */
        rB = r1 - r0;
        gB = g1 - g0;
        bB = b1 - b0;

        // Set the start color (shifted to 16.16 fixed point)
        rC = r0 << 16;
        gC = g0 << 16;
        bC = b0 << 16;

        endX = offsetX + width - 1;
        endY = offsetY + height - 1;


        /* Check the direction*/
        if (dir == 4)
        { /* Horizontal fill beginning with the right side of the rectangle */

            // Calculate the color step per line
            rB = (rB << 16) / (endX - offsetX);
            gB = (gB << 16) / (endX - offsetX);
            bB = (bB << 16) / (endX - offsetX);

            // color0 starts at the right-hand column and truncation keeps the last column at or
            // just short of color1.
            for (int x = endX; x >= offsetX; x--)
            {
                /* Set the color */
                setColor(rC >> 16, gC >> 16, bC >> 16);
                fillLine(x, offsetY, x, endY);

                /* Advance the color */
                rC += rB;
                gC += gB;
                bC += bB;
            }
        }
        else if (dir == 8)
        {

            rB = (rB << 16) / (endX - offsetX);
            gB = (gB << 16) / (endX - offsetX);
            bB = (bB << 16) / (endX - offsetX);

            // Draw the gradient line!
            for (int x = offsetX; x <= endX; x++)
            {
                /* Set the color */
                setColor(rC >> 16, gC >> 16, bC >> 16);
                fillLine(x, offsetY, x, endY);

                /* Advance the color */
                rC += rB;
                gC += gB;
                bC += bB;
            }
        }
        else if (dir == 16)
        {/* Vertical fill from the bottom to the top of the rectangle */

            // Calculate the color step per line
            rB = (rB << 16) / (endY - offsetY);
            gB = (gB << 16) / (endY - offsetY);
            bB = (bB << 16) / (endY - offsetY);

            // Draw the gradient line!
            for (int y = endY; y >= offsetY; y--)
            {
                /* Set the color */
                setColor(rC >> 16, gC >> 16, bC >> 16);
                fillLine(offsetX, y, endX, y);
                rC += rB;
                gC += gB;
                bC += bB;
            }
        }
        else if (dir == 32)
        {
            rB = (rB << 16) / (endY - offsetY);
            gB = (gB << 16) / (endY - offsetY);
            bB = (bB << 16) / (endY - offsetY);

            // Draw the gradient line!
            for (int y = offsetY; y <= endY; y++)
            {

                // Set the color
                setColor(rC >> 16, gC >> 16, bC >> 16);
                fillLine(offsetX, y, endX, y);

                // Advance the color
                rC += rB;
                gC += gB;
                bC += bB;
            }
        }
    }


    /**
     * Draws a DDA edge line. This is a smoothly rendered line with antialiased borders,
     * its alpha going from c0 to c1.
     */
    private static void drawGradientEdge(Graphics targetGraphics, int xf, int yf, int xt, int yt, int c0, int c1, int rgb)
    {
        // Some values
        int vx, vy;
        int cI, cS;
        int cr;
        int yC, xC;
        int sX, sY;

        // The y flag
        boolean isYDominant = false;


        /* Get the direction */
        vx = xt - xf;
        vy = yt - yf;


        // Ties go to the y branch. A zero-length edge (vx = vy = 0) therefore takes that path with
        // vy = 0 and draws nothing.
        if (((vx < 0) ? (-vx) : vx) > ((vy < 0) ? (-vy) : vy))
        {
            // X
            isYDominant = false;

            /* Swap so that the start point has the smaller x */
            if (xt < xf)
            {

                // yC serves as the swap temporary. The colours are swapped along with the end
                // points so c0 always stays at the drawn start.
                yC = xf;
                xf = xt;
                xt = yC;

                yC = yf;
                yf = yt;
                yt = yC;

                yC = c0;
                c0 = c1;
                c1 = yC;
            }
        }
        else
        {
            // Y
            isYDominant = true;

            /* Swap so that the start point has the smaller y */
            if (yt < yf)
            {

                yC = xf;
                xf = xt;
                xt = yC;

                yC = yf;
                yf = yt;
                yt = yC;

                yC = c0;
                c0 = c1;
                c1 = yC;
            }
        }

        /* Store the direction of the edge */
        vx = xt - xf;
        vy = yt - yf;

        /* Calculate the curve */
        sX = 0;
        sY = 0;

        // Depending on the direction ...
        if (isYDominant)
        {
            // the step per y
            if (vy != 0)
            {
                sX = (vx << 16) / vy;
            }

            // Set the start values
            yC = yf;
            xC = (xf << 16) + sX * (yC - yf);

            // Start
            yf = yC;
            // Drawing starts one slope step past the start point, and the loop stops before yt, so
            // the end row is never drawn.
            xf = xC + sX;
            xt = xC;

            /* Get the last point of the curve */
            yt = yC + vy;

            // The color step
            cS = 0;
            if (vy != 0)
            {
                cS = ((c1 - c0) << 16) / vy;
            }

            /* Holds the two pixels drawn per step */
            int[] colorBuffer = Sprite2.scratchRow;

            /* Set the start values for the color */
            cI = c0 << 16;

            for (int y = yf; y < yt; y++)
            {
                xC = xf >> 16;
                cr = xf & 0x0000FFFF;

                // The left side of the line
                colorBuffer[0] = (cI * ((0x0000FFFF - cr) >> 8) & 0xFF000000) | rgb;

                // The fraction of the alpha blending
                colorBuffer[1] = (cI * (cr >> 8) & 0xFF000000) | rgb;

                // In this case the pixel pair lies side by side (2 wide, 1 tall), splitting
                // coverage between the column at xC and the one to its right.
                drawRgbOn(targetGraphics, colorBuffer, 0, 2, xC, y, 2, 1, true);

                /* Advance the x position */
                xf += sX;
                cI += cS;
            }
        }
        else
        {
            // the step per x
            if (vx != 0)
            {
                sY = (vy << 16) / vx;
            }

            // Set the start values
            xC = xf;
            yC = (yf << 16) + sY * (xC - xf);

            // Start
            xf = xC;
            yf = yC + sY;
            yt = yC;

            /* Get the last point of the curve */
            xt = xC + vx;

            // The color step
            cS = 0;
            if (vx != 0)
            {
                cS = ((c1 - c0) << 16) / vx;
            }

            /* Holds the two pixels drawn per step */
            int[] colorBuffer = Sprite2.newIntBuffer((int[]) null);

            /* Set the start values for the color */
            cI = c0 << 16;

            for (int x = xf; x < xt; x++)
            {
                yC = yf >> 16;
                cr = yf & 0x0000FFFF;

                // The upper side of the line
                colorBuffer[0] = (cI * ((0x0000FFFF - cr) >> 8) & 0xFF000000) | rgb;

                // The fraction of the alpha blending
                colorBuffer[1] = (cI * (cr >> 8) & 0xFF000000) | rgb;

                // Here the pair is stacked (1 wide, 2 tall), splitting coverage between row yC and
                // the row below.
                drawRgbOn(targetGraphics, colorBuffer, 0, 1, x, yC, 1, 2, true);

                /* Advance the y position */
                yf += sY;
                cI += cS;
            }
        }
    }
}
