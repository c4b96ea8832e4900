/*
 * Runs the game loop and routes input: a thread started in the constructor repaints and then
 * updates the current screen each frame while the canvas is shown, and key events and paint calls
 * go to that same screen. The static screen fields are shared with the rest of the program, and
 * switchScreen swaps them. Before any screen exists, the constructor restores the first two key
 * setting bytes from record 1 of the store.
 */
package control;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

import tools.KeyMap;

import control.rms.RecordStoreAccess;

import ui.LoadingScreen;
import ui.Screen;
import ui.game.GameScreen;
import ui.intro.IntroScreen;
import ui.logo.LogoScreen;
import ui.menu.Menu;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static Screen currentScreen = null;
    public static Screen pendingScreen = null;
    public static Screen previousScreen = null;
    public Screen loadingScreen = null;
    private Thread gameThread = null;
    private GameMIDlet midlet = null;
    /**
     * Built by a static initializer, so the store name that every static RecordStoreAccess call
     * uses is set before the constructor below reads the store.
     */
    public static RecordStoreAccess saveStore = new RecordStoreAccess("bizi");
    private boolean visible = false;
    private int frameDelay = 80;
    private boolean running = false;

    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        // On a first run, writeRecord creates the store and replaces its one-byte seed record 1
        // with all three key bytes. Later runs read back bytes 0 and 1 only, and byte 2 keeps its
        // default.
        if (RecordStoreAccess.storeExists()) {
            GameSettings.keyBytes[0] = (byte)RecordStoreAccess.readRecordByte(1, 0);
            GameSettings.keyBytes[1] = (byte)RecordStoreAccess.readRecordByte(1, 1);
        } else {
            RecordStoreAccess.writeRecord(1, GameSettings.keyBytes);
        }

        this.loadingScreen = new LoadingScreen(this);
        currentScreen = new LogoScreen(this);
        currentScreen.isReady();
        // Started before the MIDlet shows the canvas; until showNotify sets visible, each pass
        // only sleeps.
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    private static void tickCurrentScreen() {
        currentScreen.update();
    }

    protected final void keyPressed(int keyCode) {
        currentScreen.keyPressed(keyCode);
        KeyMap.pressKey(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        currentScreen.keyReleased(keyCode);
        KeyMap.releaseKey(keyCode);
    }

    /**
     * Shows loadingScreen while the target screen is built and kept in pendingScreen. The old
     * screen is kept in previousScreen.
     */
    public final void switchScreen(int screenId) {
        previousScreen = currentScreen;
        currentScreen = this.loadingScreen;
        pendingScreen = this.createScreen(screenId);
        this.loadingScreen.isReady();
    }

    private Screen createScreen(int screenId) {
        switch(screenId) {
            case 1:
                return new LogoScreen(this);
            case 3:
            case 9:
                return new Menu(this);
            case 4:
                return new GameScreen(this);
            case 7:
                return new IntroScreen(this);
            // Ids 3 and 9 both build a new Menu; any other id keeps the loading screen as the
            // pending one.
            default:
                return this.loadingScreen;
        }
    }

    protected final void showNotify() {
        this.visible = true;
        if (GameSettings.musicEnabled && GameSettings.music != null) {
            GameSettings.music.start();
        }

    }

    protected final void hideNotify() {
        if (GameSettings.musicEnabled && GameSettings.music != null) {
            GameSettings.music.stop();
        }

        this.visible = false;
    }

    public final void run() {
        this.running = true;
        long elapsed = 0L;
        long frameStart = 0L;

        while(this.running) {
            frameStart = System.currentTimeMillis();
            if (this.visible) {
                this.repaint();
                // Waits for paint to finish, so each frame draws the screen before update changes
                // it.
                this.serviceRepaints();
                tickCurrentScreen();
            }

            // Example: a 30 ms frame sleeps 50 ms, a 90 ms frame goes straight on, and a hidden
            // pass sleeps the full 80.
            if ((elapsed = System.currentTimeMillis() - frameStart) < this.frameDelay) {
                try {
                    Thread.sleep(this.frameDelay - elapsed);
                } catch (Exception ignored) {
                }
            }
        }

    }

    public final void quit() {
        this.running = false;
        this.midlet.notifyDestroyed();
    }

    public final void paint(Graphics g) {
        currentScreen.paint(g);
    }
}
