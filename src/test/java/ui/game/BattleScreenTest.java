package ui.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import control.GameCanvas;
import control.GameDriver;
import control.GameSettings;
import control.InEmulator;
import tools.Assets;

/**
 * Builds a battle the way the game screen does, on the field's map, and drives it directly by
 * keys through one Move, painting every frame.
 */
@RunWith(InEmulator.class)
public class BattleScreenTest {
    static Graphics screen = null;

    static void frame(BattleScreen battle) {
        battle.update();
        battle.paintWorldMap(screen);
        battle.renderHud(screen);
    }

    @Test
    public void oneMoveChangesTheHeroCell() {
        GameDriver.newGame();
        GameScreen game = (GameScreen) GameCanvas.currentScreen;
        OverworldTest.walk(-2, 3);
        OverworldTest.walk(-4, 7);
        OverworldTest.walk(-2, 19);
        assertEquals(2, GameSettings.levelIndex);

        // A map buffer like the game screen's, which the battle scrolls into.
        Graphics bufferGraphics = Image.createImage(272, 352).getGraphics();
        game.map.drawLayers(bufferGraphics);
        screen = Image.createImage(240, 320).getGraphics();
        BattleScreen.loadImages();
        BattleScreen.loadMoreImages();
        BattleScreen battle = new BattleScreen(game, 1, Assets.weaponType, Assets.skillCounts[Assets.weaponType], bufferGraphics);
        frame(battle);
        assertEquals(3, battle.mode);

        int col = battle.cursorX / 16;
        int row = battle.cursorY / 16;
        short[][] board = BattleScreen.collisionMap3;
        assertEquals(3, board[row][col]);
        // The spawn keeps the four neighbours free; the cursor stays off the border.
        int key = col + 1 < board[0].length - 1 ? -4 : -3;
        int target = key == -4 ? col + 1 : col - 1;

        battle.handleKey(-5);
        frame(battle);
        assertEquals(6, battle.mode);
        battle.handleKey(key);
        battle.handleKey(-5);
        assertEquals(5, battle.mode);
        battle.handleKey(-2);
        battle.handleKey(-5);
        for (int i = 0; i < 1000 && !(battle.actionDelay == -1 && battle.mode == 3); i++) {
            frame(battle);
        }
        assertTrue(battle.actionDelay == -1 && battle.mode == 3);
        assertEquals(target, battle.cursorX / 16);
        assertEquals(row, battle.cursorY / 16);
        assertEquals(3, board[row][target]);
        assertTrue(board[row][col] != 3);
        battle.release();
    }
}
