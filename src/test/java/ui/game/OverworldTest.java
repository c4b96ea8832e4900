package ui.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import control.GameCanvas;
import control.GameDriver;
import control.GameSettings;
import control.InEmulator;

@RunWith(InEmulator.class)
public class OverworldTest {
    /**
     * Each press moves at most one cell; the three extra frames let the step finish before the
     * next press.
     */
    static void walk(int keyCode, int cells) {
        for (int i = 0; i < cells; i++) {
            GameDriver.press(keyCode);
            GameDriver.frames(3);
        }
    }

    @Test
    public void heroWalksScrollsAndChangesScene() {
        GameDriver.newGame();
        GameScreen game = (GameScreen) GameCanvas.currentScreen;
        assertEquals(1, GameSettings.levelIndex);
        // A new game starts in the town, level 1, at (5, 8).
        assertEquals(5, game.heroCol);
        assertEquals(8, game.heroRow);

        walk(-2, 3);
        assertEquals(11, game.heroRow);
        // The counter below stops the hero, who only turns to face it.
        walk(-2, 1);
        assertEquals(11, game.heroRow);
        assertEquals(2, game.heroFacing);

        walk(-4, 7);
        assertEquals(12, game.heroCol);
        int scrollY = game.map.getViewY();
        walk(-2, 2);
        assertEquals(13, game.heroRow);
        // Two cells down shift the view by 32 pixels, 16 a cell.
        assertEquals(scrollY + 32, game.map.getViewY());

        // The town's exit at the bottom edge leads to the field's first entry.
        walk(-2, 17);
        assertEquals(3, GameSettings.levelIndex);
        assertEquals(10, game.heroCol);
        assertEquals(2, game.heroRow);
        // The field's exit at the top leads back to the town's second entry.
        walk(-1, 1);
        assertEquals(1, GameSettings.levelIndex);
        assertEquals(12, game.heroCol);
        assertEquals(28, game.heroRow);
        // Back in the town its scene data holds the town's people again.
        assertTrue(game.sceneData.npcs.containsKey("3"));
    }
}
