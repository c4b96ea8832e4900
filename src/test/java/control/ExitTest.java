/*
 * Checks that choosing the exit entry on the main menu ends the game's MIDlet.
 */
package control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import ui.menu.Menu;

@RunWith(InEmulator.class)
public class ExitTest {
    @Test
    public void exitQuits() {
        assertTrue(GameDriver.waitFor(Menu.class));
        // Down twice reaches exit, the third entry on a menu with no continue entry, and -5
        // confirms it.
        GameDriver.press(-2);
        GameDriver.press(-2);
        GameDriver.press(-5);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }
}
