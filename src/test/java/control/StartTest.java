package control;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import ui.menu.Menu;

@RunWith(InEmulator.class)
public class StartTest {
    @Test
    public void startReachesTheMenu() {
        assertTrue(GameDriver.waitFor(Menu.class));
    }
}
