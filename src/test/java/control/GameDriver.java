package control;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/**
 * Drives the started game by key presses. It runs inside the emulator (see InEmulator), so it
 * reaches the canvas's key handlers and the game's statics directly.
 */
public final class GameDriver {
    /** Presses and releases a key, then lets two frames run. */
    public static void press(int keyCode) {
        hold(keyCode, 0);
        // The two frames let the game handle the key before the next press arrives.
        frames(2);
    }

    /**
     * Presses a key, keeps it down for the given number of frames, then releases it. Keys are
     * delivered on the display's event thread, as the phone's keypad delivers them.
     */
    public static void hold(final int keyCode, int count) {
        // Read once, so the press and the release reach the same canvas even if the screen changes
        // meanwhile.
        final GameCanvas canvas = GameCanvas.currentScreen.game;
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.callSerially(new Runnable() {
            public void run() {
                canvas.keyPressed(keyCode);
            }
        });
        // With a count of 0 the release is queued right after the press; callSerially runs them in
        // the order queued.
        frames(count);
        display.callSerially(new Runnable() {
            public void run() {
                canvas.keyReleased(keyCode);
            }
        });
    }

    /**
     * A frame here is a fixed 100 ms sleep, not a count of painted frames; an interrupt fails the
     * test.
     */
    public static void frames(int count) {
        try {
            Thread.sleep(count * 100L);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits up to ten seconds until the current screen is of the given class. */
    public static boolean waitFor(Class screen) {
        // A hundred checks one frame apart give the ten seconds.
        for (int i = 0; i < 100; i++) {
            if (screen.isInstance(GameCanvas.currentScreen)) {
                return true;
            }
            frames(1);
        }
        return false;
    }

    /** From the menu, starts a new game, skips the intro and waits for the town. */
    public static void newGame() {
        waitFor(ui.menu.Menu.class);
        press('5');
        waitFor(ui.intro.IntroScreen.class);
        press('*');
        waitFor(ui.game.GameScreen.class);
    }
}
