/*
 * Starts a new game and changes the player's state, partly by play and partly by writing the
 * game's statics directly. Leaving to the menu with the right soft key is expected to save that
 * state. GameScreen.reset then puts back the new-game values, as a restart would. Continuing from
 * the menu must restore every changed value: position, facing, money, bag, mission, shop tier,
 * weapon, skills, level, health and experience.
 */
package ui.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import control.GameCanvas;
import control.GameDriver;
import control.GameSettings;
import control.InEmulator;
import tools.Assets;
import ui.menu.Menu;

@RunWith(InEmulator.class)
public class SaveTest {
    @Test
    public void saveThenContinueRestoresTheGame() {
        GameDriver.newGame();
        // Take the elder's mission, gain an item, and stop on (9, 6) facing right.
        OverworldTest.walk(-1, 2);
        OverworldTest.walk(-4, 3);
        OverworldTest.walk(-1, 1);
        GameScreen game = (GameScreen) GameCanvas.currentScreen;
        // Says yes to the elder's offer, so mission 1 is in state 1.
        TalkTest.talk(game, true);
        // This last step right leaves facing 4, the value checked after continuing.
        OverworldTest.walk(-4, 1);
        // The bag starts empty past slot 0, so the three of item 42 land in slot 1.
        ShopScreen.addItem(42, 3);
        ShopScreen.inventory[0][1] = 777;
        GameScreen.shop.tierOffsets[1] = 11;
        Assets.weaponType = 1;
        Assets.counts[1][4] = 12;
        Assets.skillIds[1][1] = 5;
        Assets.skillCounts[1] = 2;
        GameScreen.player.level = 3;
        GameScreen.player.recalculate();
        // Health is set only after recalculate, so the 50 checked after continuing is the value
        // written here.
        GameScreen.player.health = 50;
        GameScreen.player.experience = 20;
        GameDriver.press(-7);
        assertTrue(GameDriver.waitFor(Menu.class));

        // As after a restart: the new-game values, then continue from the menu.
        GameScreen.reset();
        // With a save the menu gains a continue entry under new game, so one step down and a
        // confirm selects it.
        GameDriver.press(-2);
        GameDriver.press('5');
        assertTrue(GameDriver.waitFor(GameScreen.class));
        game = (GameScreen) GameCanvas.currentScreen;
        assertEquals(1, GameSettings.levelIndex);
        assertEquals(9, game.heroCol);
        assertEquals(6, game.heroRow);
        assertEquals(4, game.heroFacing);
        assertEquals(777, ShopScreen.inventory[0][1]);
        assertEquals(42, ShopScreen.inventory[1][0]);
        assertEquals(3, ShopScreen.inventory[1][1]);
        assertEquals(1, TalkTest.state("1"));
        assertEquals(11, GameScreen.shop.tierOffsets[1]);
        assertEquals(1, Assets.weaponType);
        assertEquals(12, Assets.counts[1][4]);
        assertEquals(2, Assets.skillCounts[1]);
        assertEquals(5, Assets.skillIds[1][1]);
        assertEquals(3, GameScreen.player.level);
        assertEquals(50, GameScreen.player.health);
        assertEquals(20, GameScreen.player.experience);
    }
}
