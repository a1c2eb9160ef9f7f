/*
 * Stand-in for Nokia UI's DirectGraphics (com.nokia.mid.ui is served by no registry): pixel
 * access on a MIDP Graphics, ARGB 4444 as the game uses it. Only the called members are here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import org.microemu.device.DisplayGraphics;

public final class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Draws ARGB 4444 pixels; without transparency every pixel is opaque. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int argb = expand(p >> 12) << 24 | expand(p >> 8) << 16 | expand(p >> 4) << 8 | expand(p);
                rgb[row * width + col] = transparency ? argb : argb | 0xFF000000;
            }
        }
        graphics.drawRGB(rgb, 0, width, x, y, width, height, true);
    }

    /** Reads the pixels of the image this Graphics draws on as ARGB 4444. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y,
            int width, int height, int format) {
        int[] rgb = new int[width * height];
        ((DisplayGraphics) graphics).getImage().getRGB(rgb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = rgb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((c >>> 28) << 12
                        | ((c >> 20) & 15) << 8 | ((c >> 12) & 15) << 4 | ((c >> 4) & 15));
            }
        }
    }

    private static int expand(int nibble) {
        return (nibble & 15) * 17;
    }
}
