/*
 * Stand-in for Nokia UI's DirectUtils (com.nokia.mid.ui is served by no registry): makes images
 * and DirectGraphics on MIDP. Only the called members are here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }

    /** A mutable image of the given size, filled with the given colour. */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
