/*
 * Checks that the menu's sound entry switches GameSettings.musicEnabled and starts and stops the
 * music track's player.
 */
package ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

import control.GameCanvas;
import control.GameDriver;
import control.GameSettings;
import control.InEmulator;
import tools.SoundPlayer;

@RunWith(InEmulator.class)
public class SoundTest {
    @Test
    public void soundSwitchStartsAndStopsTheTrack() throws Exception {
        assertTrue(GameDriver.waitFor(Menu.class));
        Menu menu = (Menu) GameCanvas.currentScreen;
        // No save yet, so there is no continue: new game, sound, exit.
        assertEquals(3, menu.entries.length);
        // SoundPlayer keeps its Player in a private field, so reflection reads it from the
        // GameSettings.music instance.
        Field field = SoundPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        Player player = (Player) field.get(GameSettings.music);
        assertFalse(player.getState() == Player.STARTED);

        // One step down selects the sound entry; each confirm after that switches the music.
        GameDriver.press(-2);
        GameDriver.press('5');
        assertTrue(GameSettings.musicEnabled);
        assertEquals(Player.STARTED, player.getState());
        GameDriver.press('5');
        assertFalse(GameSettings.musicEnabled);
        assertFalse(player.getState() == Player.STARTED);
    }
}
