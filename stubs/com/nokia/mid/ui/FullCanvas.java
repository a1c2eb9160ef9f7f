/*
 * Stand-in for Nokia UI's FullCanvas (com.nokia.mid.ui is served by no registry): a MIDP Canvas
 * shown full screen. Only what the game uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
