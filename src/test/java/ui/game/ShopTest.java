package ui.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

import control.GameCanvas;
import control.GameDriver;
import control.InEmulator;
import tools.Assets;
import ui.menu.Menu;

@RunWith(InEmulator.class)
public class ShopTest {
    static int money() {
        return ShopScreen.inventory[0][1];
    }

    static int count(int id) {
        for (int i = 1; i < ShopScreen.inventory.length; i++) {
            if (ShopScreen.inventory[i][0] == id) {
                return ShopScreen.inventory[i][1];
            }
        }
        return 0;
    }

    /** Presses the keys in turn, then lets a result message (10 frames) clear. */
    static void keys(int[] keyCodes) {
        // Each press is followed by its own two frames.
        for (int i = 0; i < keyCodes.length; i++) {
            GameDriver.press(keyCodes[i]);
        }
        // Twelve frames outlast the ten of a result message.
        GameDriver.frames(12);
    }

    /** Turns to the counter below and uses it. */
    static void open(int state) {
        // The counter stops the hero, so the step down only turns toward it.
        OverworldTest.walk(-2, 1);
        GameDriver.press('5');
        // Each counter opens its own screen state.
        assertEquals(state, GameScreen.screenState);
    }

    /** The right soft key runs the shop's leave sequence back to the map. */
    static void leave() {
        GameDriver.press(-7);
        for (int i = 0; i < 40 && GameScreen.screenState != 0; i++) {
            GameDriver.frames(1);
        }
        assertEquals(0, GameScreen.screenState);
    }

    @Test
    public void buySellUpgradeUseAndLearn() {
        GameDriver.newGame();
        assertEquals(1000, money());
        // Row 11, the row above the counters.
        OverworldTest.walk(-2, 3);

        // Counter 13 buys: three of the first healing item at 50.
        OverworldTest.walk(-3, 2);
        open(13);
        // 1000 - 3 x 50 = 850.
        keys(new int[]{-6, -4, -4, -4, -6});
        assertEquals(850, money());
        assertEquals(3, count(42));
        leave();

        // Counter 13 sells one back for a fifth of its price.
        OverworldTest.walk(-4, 1);
        open(13);
        // 850 + 50 / 5 = 860.
        keys(new int[]{-6, -4, -6});
        assertEquals(860, money());
        assertEquals(2, count(42));
        leave();

        // Equipment in the bag (ids 7 to 41) is listed and sells too, at a fifth of its record's
        // price (0 here), at counter 13 and at counter 15's seller.
        ShopScreen.addItem(10, 1);
        open(13);
        GameCanvas.currentScreen.paint(Image.createImage(240, 320).getGraphics());
        keys(new int[]{-2, -6, -4, -6});
        assertEquals(0, count(10));
        leave();
        ShopScreen.addItem(10, 1);
        OverworldTest.walk(-4, 7);
        open(15);
        keys(new int[]{-2, -6, -4, -6});
        assertEquals(0, count(10));
        // Both sales of the equipment add a fifth of 0, so the money stays 860.
        assertEquals(860, money());
        leave();
        OverworldTest.walk(-3, 7);

        // State 12, tab 4: the fist manual at 400 (id 50), then the shared one at 300 (id 45);
        // a second one at 300 is refused with 160 left.
        OverworldTest.walk(-4, 1);
        open(12);
        keys(new int[]{-3, -6, -2, -2, -2, -2, -2, -6});
        // 860 - 400 = 460.
        assertEquals(460, money());
        assertEquals(1, count(50));
        keys(new int[]{-6, -6});
        // 460 - 300 = 160.
        assertEquals(160, money());
        keys(new int[]{-6});
        GameDriver.press(-6);
        // Read before the refusal message's frames run out.
        assertTrue(GameScreen.shop.notEnoughMoney);
        GameDriver.frames(12);
        assertEquals(160, money());
        assertEquals(1, count(45));

        // Tab 0 upgrades the fist weapon: 1000 x (level 0 + 1), and the level rises or fails.
        // Battle winnings, in effect: enough for the upgrade.
        ShopScreen.inventory[0][1] = 2160;
        GameDriver.press(-4);
        GameDriver.press(-6);
        GameDriver.press(-6);
        int tier = GameScreen.shop.tierOffsets[0];
        // Success or failure is left to chance; both are accepted, with the shop's tier and the
        // flag matching.
        assertTrue(tier == 1 && GameScreen.shop.upgradeSucceeded || tier == 0 && GameScreen.shop.upgradeFailed);
        assertEquals(tier, GameScreen.player.tier1Ups);
        // 2160 - 1000 = 1160, charged in either outcome.
        assertEquals(1160, money());
        GameDriver.frames(12);
        leave();

        // The left soft key opens the status page; category 4 is the bag.
        GameScreen.player.health = 1;
        GameDriver.press(-6);
        assertEquals(50, GameScreen.screenState);
        keys(new int[]{-4, -4, -4, -4});
        // The first healing item restores 41 x 10 / 100 + 10 life.
        keys(new int[]{-6, -6, -6});
        assertEquals(15, GameScreen.player.health);
        assertEquals(1, count(42));
        // The fist manual, second in the bag, teaches fist skill 5 and is used up.
        keys(new int[]{-6, -2, -6, -6});
        // The fist list grows from one skill to two; the shared list keeps its one.
        assertEquals(2, Assets.skillCounts[0]);
        assertEquals(5, Assets.skillIds[0][1]);
        assertEquals(1, Assets.skillCounts[1]);
        assertEquals(0, count(50));
        leave();

        // Counter 16 lists only the entries whose shopIds entry is 6, the shared skill manuals 3-6.
        OverworldTest.walk(-4, 2);
        open(16);
        int[] listed = GameScreen.shop.filteredItemIndexes;
        assertEquals(4, listed.length);
        for (int i = 0; i < listed.length; i++) {
            // Shop entries 3 to 6, in order.
            assertEquals(3 + i, listed[i]);
        }
        keys(new int[]{-2, -6, -4, -6});
        // 1160 - 400 = 760.
        assertEquals(760, money());
        assertEquals(1, count(46));
        leave();

        // Status category 1 equips the blade, whose attack comes from tier value 2, also once the
        // saved game is continued.
        GameDriver.press(-6);
        keys(new int[]{-3, -3, -3, -6, -6});
        assertEquals(1, Assets.weaponType);
        // The blade's attack is recomputed the same way after continue.
        assertEquals(11, GameScreen.player.attack);
        leave();
        GameDriver.press(-7);
        assertTrue(GameDriver.waitFor(Menu.class));
        GameDriver.press(-2);
        GameDriver.press('5');
        assertTrue(GameDriver.waitFor(GameScreen.class));
        GameDriver.frames(5);
        assertEquals(1, Assets.weaponType);
        assertEquals(11, GameScreen.player.attack);
    }
}
