/*
 * Checks that confirming new game on the main menu shows the intro screen, and that the star key
 * then leads into the game screen.
 */
package ui.menu;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import control.GameDriver;
import control.InEmulator;
import ui.game.GameScreen;
import ui.intro.IntroScreen;

@RunWith(InEmulator.class)
public class MenuTest {
    @Test
    public void newGamePlaysTheIntroThenTheGame() {
        assertTrue(GameDriver.waitFor(Menu.class));
        GameDriver.press('5');
        assertTrue(GameDriver.waitFor(IntroScreen.class));
        // The star key skips the intro; each waitFor gives up after ten seconds.
        GameDriver.press('*');
        assertTrue(GameDriver.waitFor(GameScreen.class));
    }
}
