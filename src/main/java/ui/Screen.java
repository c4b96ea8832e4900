package ui;

import javax.microedition.lcdui.Graphics;

import control.GameCanvas;

/**
 * screenState is available for subclasses to track their own phase.
 */
public abstract class Screen {
    public GameCanvas game = null;
    protected int screenState = 0;

    public abstract void paint(Graphics g);

    public abstract void update();

    public abstract void keyPressed(int keyCode);

    public abstract void keyReleased(int keyCode);

    public abstract void start();

    /**
     * Called by LoadingScreen on the pending screen; a screen becomes current only once this returns
     * true.
     */
    public abstract boolean isReady();
}
