package ui.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import control.GameCanvas;
import control.GameDriver;
import control.GameSettings;
import control.InEmulator;
import ui.menu.Menu;

/**
 * Starts battles from the field's event and plays them by keys: a move, a win with its reward,
 * a loss with the revive prompt refused, and the third win's level-up.
 */
@RunWith(InEmulator.class)
public class BattleTest {
    /**
     * From the menu (a new game, walked into the field) or from the field after a battle, walks
     * to the event and confirms on it.
     */
    static GameScreen startBattle() {
        // After a win the hero is already on the field, so only the first battle needs a new game.
        if (!(GameCanvas.currentScreen instanceof GameScreen)) {
            GameDriver.newGame();
            // The same route as OverworldTest: down 3, right 7, then down 19 reaches the field's
            // first entry at (10, 2).
            OverworldTest.walk(-2, 3);
            OverworldTest.walk(-4, 7);
            OverworldTest.walk(-2, 19);
        }
        GameScreen game = (GameScreen) GameCanvas.currentScreen;
        // State 0 is the overworld that awaitOverworld waits for; level index 3 is the field.
        assertEquals(0, GameScreen.screenState);
        assertEquals(3, GameSettings.levelIndex);
        // Down to (10, 5); the event's wall below only turns the hero.
        OverworldTest.walk(-2, 4);
        assertEquals(10, game.heroCol);
        assertEquals(5, game.heroRow);
        assertEquals(2, game.heroFacing);
        // Confirming while facing the event starts the battle, state 60.
        GameDriver.press('5');
        assertNotNull(game.battle);
        assertEquals(60, GameScreen.screenState);
        return game;
    }

    /** Waits until the battle shows its action menu, shows the revive prompt, or has ended. */
    static BattleScreen await(GameScreen game) {
        // 600 frames, about a minute, for the enemies' turns and animations.
        for (int i = 0; i < 600; i++) {
            BattleScreen battle = game.battle;
            if (battle == null || battle.dying
                    || battle.mode == 3 && !battle.skillListOpen && (battle.battleState == -1 || battle.battleState == 3)) {
                return battle;
            }
            GameDriver.frames(1);
        }
        throw new AssertionError("the battle is stuck in state " + game.battle.battleState);
    }

    /** The cells the enemies hold, as {column, row}. */
    static int[][] enemies() {
        // A 2 in the occupancy map marks an enemy; at most three cells are kept, in row order.
        short[][] board = BattleScreen.occupancyMap;
        int count = 0;
        int[][] cells = new int[3][];
        for (int row = 0; row < board.length; row++) {
            for (int col = 0; col < board[0].length; col++) {
                if (board[row][col] == 2 && count < cells.length) {
                    cells[count++] = new int[]{col, row};
                }
            }
        }
        int[][] found = new int[count][];
        System.arraycopy(cells, 0, found, 0, count);
        return found;
    }

    /**
     * Down once then confirm: the action menu's second entry.
     */
    static void defend() {
        GameDriver.press(-2);
        GameDriver.press(-5);
    }

    /** Casts the first skill; with the fist it hits the eight cells around the hero. */
    static void skill() {
        // Steps count from the top of the action menu, so they depend on its entry order; the
        // pause lets the skill's target view come up before the last confirm.
        GameDriver.press(-2);
        GameDriver.press(-2);
        GameDriver.press(-5);
        GameDriver.press(-5);
        GameDriver.frames(6);
        GameDriver.press(-5);
    }

    /**
     * Moves the cursor by the given keys, confirms, faces the given way and confirms. Returns
     * false (and backs out to the menu) when the cursor's cell is out of reach.
     */
    static boolean move(GameScreen game, int[] keys, int facing) {
        // The first entry opens the move cursor.
        GameDriver.press(-5);
        GameDriver.frames(2);
        for (int i = 0; i < keys.length; i++) {
            GameDriver.press(keys[i]);
        }
        GameDriver.press(-5);
        // Only mode 5, the facing choice, means the cell was taken; else -7 backs out and the menu
        // is awaited.
        if (game.battle.mode != 5) {
            GameDriver.press(-7);
            await(game);
            return false;
        }
        GameDriver.press(facing);
        GameDriver.press(-5);
        return true;
    }

    /**
     * Breadth first from the enemies over the free cells the cursor may enter, off the outermost
     * rows and columns: for each cell (row * width + column), its count of steps to the nearest
     * enemy, or -1 where no way leads.
     */
    static int[] distances() {
        short[][] board = BattleScreen.occupancyMap;
        int width = board[0].length;
        int[] distance = new int[board.length * width];
        int[] queue = new int[distance.length];
        int tail = 0;
        for (int cell = 0; cell < distance.length; cell++) {
            // Every enemy cell seeds the queue at 0, so each distance counts to the nearest enemy.
            distance[cell] = board[cell / width][cell % width] == 2 ? 0 : -1;
            if (distance[cell] == 0) {
                queue[tail++] = cell;
            }
        }
        for (int head = 0; head < tail; head++) {
            // Up, down, left and right of the cell: -width, +width, -1 and +1.
            int[] around = {queue[head] - width, queue[head] + width, queue[head] - 1, queue[head] + 1};
            for (int i = 0; i < around.length; i++) {
                int row = around[i] / width;
                int col = around[i] % width;
                // The bounds are checked before distance[] is read, so a neighbour off the board
                // is never indexed, and skipping the outer ring keeps the -1 and +1 neighbours
                // from wrapping into another row. Cells 0 and 3 may be entered; 3 is the hero's
                // own cell.
                if (row >= 1 && row < board.length - 1 && col >= 1 && col < width - 1 && distance[around[i]] == -1
                        && (board[row][col] == 0 || board[row][col] == 3)) {
                    distance[around[i]] = distance[queue[head]] + 1;
                    queue[tail++] = around[i];
                }
            }
        }
        return distance;
    }

    /**
     * Plays rounds until the battle ends or the revive prompt shows: the skill when an enemy
     * stands next to the hero (if attacking), a defence while one is near, else a move along the
     * way to the nearest.
     */
    static void fight(GameScreen game, boolean attack) {
        for (int round = 0; round < 40; round++) {
            BattleScreen battle = await(game);
            if (battle == null || battle.dying) {
                return;
            }
            // 16 pixels a cell.
            int col = battle.unitX / 16;
            int row = battle.unitY / 16;
            int[][] cells = enemies();
            int[] nearest = cells[0];
            boolean adjacent = false;
            for (int i = 0; i < cells.length; i++) {
                int dx = cells[i][0] - col;
                int dy = cells[i][1] - row;
                adjacent |= Math.abs(dx) <= 1 && Math.abs(dy) <= 1;
                // Nearest by row and column steps, not by the path found below.
                if (Math.abs(dx) + Math.abs(dy) < Math.abs(nearest[0] - col) + Math.abs(nearest[1] - row)) {
                    nearest = cells[i];
                }
            }
            int width = BattleScreen.occupancyMap[0].length;
            int[] distance = distances();
            int cell = row * width + col;
            // Enemies chase a hero within their path finder's reach; a hero who moved as well
            // could keep missing them.
            int steps = Math.min(4, distance[cell] - 12);
            // Two energy is taken as the skill's cost.
            if (attack && adjacent && GameScreen.player.energy >= 2) {
                skill();
            } else if (steps <= 0) {
                defend();
            } else {
                // Each key goes to a neighbour one step nearer over free cells, along the larger
                // gap where it can, so a far enemy is closed in on and the cursor meets no wall.
                int[] keys = new int[steps];
                for (int i = 0; i < steps; i++) {
                    int gx = nearest[0] - cell % width;
                    int gy = nearest[1] - cell / width;
                    int along = gy > 0 ? -2 : -1;
                    int across = gx > 0 ? -4 : -3;
                    int[] tries = Math.abs(gx) >= Math.abs(gy) ? new int[]{across, along, -1, -2, -3, -4}
                            : new int[]{along, across, -1, -2, -3, -4};
                    // Steps stay at most distance - 12, so every cell on the way is at least 12
                    // from an enemy, has a neighbour one nearer, and the loop ends within the six
                    // tries.
                    for (int j = 0; keys[i] == 0; j++) {
                        int to = cell + (tries[j] == -1 ? -width : tries[j] == -2 ? width : tries[j] == -3 ? -1 : 1);
                        if (distance[to] == distance[cell] - 1) {
                            keys[i] = tries[j];
                            cell = to;
                        }
                    }
                }
                int dx = nearest[0] - col;
                int dy = nearest[1] - row;
                // Faces the nearest enemy along the larger gap.
                int facing = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1);
                // A refused move still ends the round with a defence.
                if (!move(game, keys, facing)) {
                    defend();
                }
            }
        }
        throw new AssertionError("no end after 40 rounds");
    }

    @Test
    public void moveThenWinAddsTheReward() {
        GameScreen game = startBattle();
        BattleScreen battle = await(game);
        assertEquals(3, battle.mode);
        int col = battle.unitX / 16;
        int row = battle.unitY / 16;
        short[][] board = BattleScreen.occupancyMap;

        // Back from the target cursor leaves the hero's cell taken.
        GameDriver.press(-5);
        for (int i = 0; i < 50 && battle.mode != 6; i++) {
            GameDriver.frames(1);
        }
        GameDriver.press(-7);
        assertEquals(battle, await(game));
        assertEquals(3, board[row][col]);

        // One Move to the cell on the right (or left), facing down.
        int dx = col + 1 < board[0].length - 1 ? 1 : -1;
        assertTrue(move(game, new int[]{dx > 0 ? -4 : -3}, -2));
        assertEquals(battle, await(game));
        assertEquals(col + dx, battle.unitX / 16);
        assertEquals(row, battle.unitY / 16);
        assertEquals(3, board[row][col + dx]);

        // The rest is played by keys: the field's story battle is one a new hero wins.
        int count = battle.enemyStats.length;
        // Inventory entry 0 holds the money.
        int money = ShopScreen.inventory[0][1];
        int experience = GameScreen.player.experience;
        int level = GameScreen.player.level;
        fight(game, true);
        assertNull(game.battle);
        // Integer arithmetic: at level 1 with one enemy, (1 x 1 x 100 / 25 + 100) x 30 / 100 = 104
        // x 30 / 100 = 31. Money grows by four times the reward.
        int reward = (level * level * 100 / 25 + 100) * 30 / 100 * count;
        assertEquals(reward, battle.expReward);
        assertEquals(experience + reward, GameScreen.player.experience);
        assertEquals(money + 4 * reward, ShopScreen.inventory[0][1]);
        assertEquals(level, GameScreen.player.level);
        // The fade brings the overworld back with the hero where the battle started.
        awaitOverworld();
        assertEquals(10, game.heroCol);
        assertEquals(5, game.heroRow);

        // The third win brings the experience the next level needs.
        for (int win = 2; win <= 3; win++) {
            // The level must hold until the third win.
            assertEquals(level, GameScreen.player.level);
            startBattle();
            fight(game, true);
            assertNull(game.battle);
            awaitOverworld();
        }
        assertEquals(level + 1, GameScreen.player.level);
    }

    /**
     * Waits for the fade that follows a battle to begin, then for the overworld it brings back:
     * while the ended battle's map is redrawn the state is still 0, before the fade.
     */
    static void awaitOverworld() {
        // State 14 is the fade; waiting for 0 alone could return at once, while the ended battle's
        // map still shows 0.
        for (int i = 0; i < 100 && GameScreen.screenState != 14; i++) {
            GameDriver.frames(1);
        }
        assertEquals(14, GameScreen.screenState);
        for (int i = 0; i < 100 && GameScreen.screenState != 0; i++) {
            GameDriver.frames(1);
        }
        assertEquals(0, GameScreen.screenState);
    }

    @Test
    public void lossRaisesTheRevivePromptAndRefusingIt() {
        GameScreen game = startBattle();
        BattleScreen battle = await(game);
        // One life and fight without attacks, so the hero only moves or defends and is defeated.
        GameScreen.player.health = 1;
        fight(game, false);
        assertNotNull(game.battle);
        assertTrue(battle.dying);
        assertEquals(0, battle.activateState);
        // The right soft key refuses the revive and leads back to the menu.
        GameDriver.press(-7);
        assertFalse(battle.dying);
        assertTrue(GameDriver.waitFor(Menu.class));
        assertNull(game.battle);
        // Refusing returns the game to the town, level index 1.
        assertEquals(1, GameSettings.levelIndex);
        assertEquals(0, GameScreen.screenState);
    }
}
