package ui.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import control.GameCanvas;
import control.GameDriver;
import control.InEmulator;
import dialog.DialogManager;
import elements.MissionData;

@RunWith(InEmulator.class)
public class TalkTest {
    static int state(String mission) {
        // Mission states as these tests use them: 0 available, 1 taken, 2 handed in.
        return ((MissionData) GameScreen.director.missionLoader.missions.get(mission)).missionState;
    }

    /** Confirms on the faced cell, answers the offer or hand-in, and pages the dialog to its end. */
    static int talk(GameScreen game, boolean yes) {
        GameDriver.press('5');
        // True while the dialog is open; cleared once its last page is confirmed.
        assertTrue(game.dialogRequested);
        // Read before paging on: 0 reply, 1 offer, 2 hand-in.
        int mode = DialogManager.dialogMode;
        // At most ten pages before the dialog must have ended.
        for (int i = 0; i < 10 && game.dialogRequested; i++) {
            if (GameScreen.promptPending && !yes) {
                // The prompt starts on yes; right moves the choice to no.
                GameDriver.press(-4);
            }
            GameDriver.press('5');
        }
        assertFalse(game.dialogRequested);
        return mode;
    }

    @Test
    public void replyOfferAndHandIn() {
        GameDriver.newGame();
        GameScreen game = (GameScreen) GameCanvas.currentScreen;
        // The villager above (4, 6) only replies.
        OverworldTest.walk(-1, 2);
        OverworldTest.walk(-3, 1);
        OverworldTest.walk(-1, 1);
        assertEquals(0, talk(game, true));

        // The elder above (8, 6) offers mission 1: bring one healing item.
        OverworldTest.walk(-4, 4);
        OverworldTest.walk(-1, 1);
        assertEquals(1, talk(game, true));
        assertEquals(1, state("1"));
        // Without the item the hand-in is only a reminder.
        assertEquals(2, talk(game, true));
        assertEquals(1, state("1"));

        ShopScreen.addItem(42, 1);
        int money = ShopScreen.inventory[0][1];
        assertEquals(2, talk(game, true));
        assertEquals(2, state("1"));
        // Only the money entry is left: the hand-in took the one healing item.
        assertEquals(1, ShopScreen.inventory.length);
        // Mission 1 pays 500.
        assertEquals(money + 500, ShopScreen.inventory[0][1]);

        // Mission 2 is offered next; no leaves it available.
        assertEquals(1, talk(game, false));
        assertEquals(0, state("2"));
        assertEquals(1, talk(game, true));
        assertEquals(1, state("2"));
        // Its only condition is mission 1 being done, so it can be handed in at once.
        assertEquals(2, talk(game, true));
        assertEquals(2, state("2"));
        // Mission 2's reward is two of the healing item, now the bag's first entry.
        assertEquals(42, ShopScreen.inventory[1][0]);
        assertEquals(2, ShopScreen.inventory[1][1]);
    }
}
