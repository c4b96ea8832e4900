package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that takes the
 * whole screen. Only what GameCanvas uses is here.
 */
public abstract class FullCanvas extends Canvas {
    /**
     * Commands can be added here, unlike Nokia's FullCanvas, whose addCommand throws.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
