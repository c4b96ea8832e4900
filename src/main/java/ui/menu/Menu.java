/*
 * Main menu screen, with its entry list built in isReady and cleared in start. Entries are
 * compared by identity with the string constants, which holds because the list is filled with
 * those same constants. Choosing continue loads the saved progress, hero values and tables before
 * switching to screen 4.
 */
package ui.menu;

import javax.microedition.lcdui.Graphics;

import control.GameCanvas;
import control.GameSettings;
import control.rms.SaveData;
import tools.Assets;
import tools.KeyMap;
import tools.SoundPlayer;
import ui.Screen;
import ui.game.GameScreen;

/**
 * Main menu: new game, continue (only when a save exists), sound on or off, and exit. Up and down
 * move the cursor; 5, the fire key or the left soft key chooses.
 */
public final class Menu extends Screen {
    private static final String NEW_GAME = "\u65b0\u6e38\u620f";
    private static final String CONTINUE = "\u7ee7\u7eed\u6e38\u620f";
    private static final String SOUND_ON = "\u58f0\u97f3\uff1a\u5f00";
    private static final String SOUND_OFF = "\u58f0\u97f3\uff1a\u5173";
    private static final String EXIT = "\u9000\u51fa";
    /**
     * Built in isReady with three or four entries, depending on whether a save exists; null after
     * start.
     */
    String[] entries = null;
    private int cursor = 0;

    public Menu(GameCanvas game) {
        this.game = game;
    }

    public final boolean isReady() {
        // The first menu of a run takes the saved music flag and starts the track.
        if (GameSettings.music == null) {
            // Without a save, music starts off.
            GameSettings.musicEnabled = SaveData.exists(SaveData.recordStoreName) && SaveData.loadMusicFlag();
            GameSettings.music = new SoundPlayer("/music.mid", 0, -1);
            if (GameSettings.musicEnabled) {
                GameSettings.music.start();
            }
        }
        // CONTINUE is listed only when the record store exists.
        if (SaveData.exists(SaveData.recordStoreName)) {
            this.entries = new String[]{NEW_GAME, CONTINUE, SOUND_ON, EXIT};
        } else {
            this.entries = new String[]{NEW_GAME, SOUND_ON, EXIT};
        }
        return true;
    }

    public final void start() {
        this.entries = null;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setFont(Assets.font);
        for (int i = 0; i < this.entries.length; i++) {
            String text = this.entries[i];
            // The sound entry always stores SOUND_ON; the label shown follows the current flag.
            if (text == SOUND_ON && !GameSettings.musicEnabled) {
                text = SOUND_OFF;
            }
            g.setColor(i == this.cursor ? 0xffcc00 : 0xffffff);
            g.drawString(text, 120, 120 + i * 30, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void update() {
    }

    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -1:
            case '2':
                // Adding length - 1 moves up with wrap-around: with 3 entries, cursor 0 goes to 2.
                this.cursor = (this.cursor + this.entries.length - 1) % this.entries.length;
                return;
            case -2:
            case '8':
                this.cursor = (this.cursor + 1) % this.entries.length;
                return;
            default:
                break;
        }
        // After normalisation, only -5 or '*' chooses an entry.
        int action = KeyMap.normalizeKey(keyCode);
        if (action != -5 && action != '*') {
            return;
        }
        String chosen = this.entries[this.cursor];
        if (chosen == NEW_GAME) {
            // reset gives a new game its starting values and drops loaded hero values before
            // screen 7 opens.
            GameScreen.reset();
            this.game.switchScreen(7);
        } else if (chosen == CONTINUE) {
            // All three loads must finish before screen 4 opens, since GameScreen.isReady applies
            // SaveData.heroValues and tables while loading.
            SaveData.loadProgress();
            SaveData.loadHeroValues();
            SaveData.loadTables();
            this.game.switchScreen(4);
        } else if (chosen == SOUND_ON) {
            GameSettings.musicEnabled = !GameSettings.musicEnabled;
            if (GameSettings.musicEnabled) {
                GameSettings.music.start();
            } else {
                GameSettings.music.stop();
            }
            // The flag is written only to an existing record store; with no save, the choice lasts
            // only for this run.
            if (SaveData.exists(SaveData.recordStoreName)) {
                SaveData.saveMusicFlag();
            }
        } else if (chosen == EXIT) {
            this.game.quit();
        }
    }

    public final void keyReleased(int keyCode) {
    }
}
