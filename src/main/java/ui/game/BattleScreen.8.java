package ui.game;

import elements.AnimatedSprite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tools.Assets;

public final class BattleScreen {

    /*************************** Variable Start ****************************/
    public Graphics graphics = null;
    private int animFrames2 = 4;
    private LevelData eventHandler = null;
    private CharacterStats player = null;
    private NodeList openQueue = new NodeList();
    private ValueNode headerPanel = null;
    private ValueNode current = null;
    private ValueNode closedList = null;
    private ValueNode currentNode = null;
    private ValueNode currentNode2 = null;
    private ValueNode cursorNode = null;
    private AnimatedSprite[] units = null;
    private AnimatedSprite[] enemies = null;
    int offsetX = 2;
    int offsetY = 16;
    int itemIndex = 0;
    int hoverIndex = 0;
    int elapsed = 0;
    int killCount = 0;
    boolean checkDeath = false;
    boolean fightStarted = false;
    boolean moving = false;
    boolean running = true;
    boolean attacking = false;
    boolean cheatMode = false;
    boolean allPlaced = false;
    boolean bossSpawned = false;
    boolean checkPlacement = false;
    boolean attacking2 = false;
    boolean dying = false;
    boolean bonusPending = false;
    int activateState = 0;
    int activationsLeft;
    int cameraY2;

    int[] path;
    int[] itemQueue;
    int activeCrate;
    int[][] enemyStats;
    int arrived;

    int[][] grid;
    boolean multiRow;
    int[][] collisionMap;
    int[][] diagOffsets;
    int[][] itemMap;
    int frameIndex;
    int lastTile;
    int animating;
    int fireDelay;
    int activeIndex;
    int actionFlag;

    boolean[] defeated;
    private String[] labels;
    private int[] frameDelays;
    int[] itemLevels;
    int[] cooldowns;
    int[] enemyFrame;

    static short[][] collisionMap2 = (short[][]) null;
    static short[][] collisionMap3 = (short[][]) null;
    private int[][] heroAnims;
    GameScreen game;
    private int bonusBase2;
    private int bonusBase1;

    private static Image[] images = (Image[]) null;
    private static Image digitsImage = null;
    private static Image barImage = null;
    private static Image coinImage = null;
    private Image backBuffer;
    private Image buffer;
    public int actionDelay;
    int scrollMargin;
    int animX;
    /*************************** Variable End ****************************/

    private void  damageEnemies(int amount) {
        // grid rows hold (dx, dy) pairs; in multi-row mode the row is split into four equal slices
        // and arrived picks the slice, e.g. a row of 32 ints gives 4 pairs per slice and arrived 2
        // starts at pair 8.
        lastTile = grid[frameIndex].length / 2 / 4 * arrived;
        // Tile coordinates of the acting unit; X adds offsetX and Y adds a fixed 16 so both line
        // up with the 16-pixel tile grid used for the enemy test below.
        animating = (units[activeIndex].getX() + offsetX) / 16;
        fireDelay = (units[activeIndex].getY() + 16) / 16;
        for (int enemy = 0; enemy < enemies.length; ++enemy) {
            if (multiRow) {
                for (int cell = this.lastTile; cell < grid[this.frameIndex].length / 2 / 4 + this.lastTile; cell++) {
                    // An enemy is hit only when its own tile position equals the unit tile plus
                    // the pattern offset exactly, so a pixel-level misalignment means no damage.
                    if ((this.animating + grid[this.frameIndex][cell * 2]) * 16 == enemies[enemy].getX() + this.offsetX
                            && (this.fireDelay + grid[this.frameIndex][cell * 2 + 1]) * 16 == enemies[enemy].getY() + 16) {
                        enemies[enemy].tickCounter = amount;
                        enemies[enemy].playing = true;
                        attacking2 = true;
                        // Health is reduced with no floor here, and an enemy under two cells of
                        // the pattern would be hit twice; markRemoved is called on every hit.
                        enemyStats[enemy][0] -= amount;
                        markRemoved(enemy);
                    }
                }
            } else {
                for (int cell = 0; cell < grid[this.frameIndex].length / 2; cell++) {
                    if ((animating + grid[this.frameIndex][cell * 2]) * 16 == enemies[enemy].getX() + this.offsetX
                            && (this.fireDelay + grid[this.frameIndex][cell * 2 + 1]) * 16 == enemies[enemy].getY() + 16) {
                        enemies[enemy].tickCounter = amount;
                        enemies[enemy].playing = true;
                        attacking2 = true;
                        enemyStats[enemy][0] -= amount;
                        markRemoved(enemy);
                    }
                }
            }
        }
        // Set after the loop even when no enemy was hit, so the following pause always happens.
        actionDelay = 30;
    }

    // Applies the selected item or skill at its current level, then counts the use and raises the level
    private void useItem() {
        // frameDelays maps the selection held in units[0].speed to an effect id: 0 to 3 buff the
        // player, 4 to 9 damage enemies.
        itemUse: switch (frameDelays[units[0].speed]) {
        case 0:
            // Effect level 0, 1 or 2 comes from Assets.levels row 0 for ids below 4; any other
            // level leaves the switch without the turn cost or advanceTurn.
            switch (Assets.levels[0][frameDelays[units[0].speed]]) {
            case 0:
                player.hitPoints += 50;
                // Healing is capped at maxHitPoints, e.g. 480 of 500 plus 50 stops at 500.
                if (player.hitPoints >= player.maxHitPoints) {
                    player.hitPoints = player.maxHitPoints;
                }
                break;
            case 1:
                player.hitPoints += 100;
                if (player.hitPoints >= player.maxHitPoints) {
                    player.hitPoints = player.maxHitPoints;
                }
                break;
            case 2:
                player.hitPoints += 200;
                if (player.hitPoints >= player.maxHitPoints) {
                    player.hitPoints = player.maxHitPoints;
                }
                break;
            default:
                break itemUse;
            }
            actionDelay = -1;
            player.baseAttack -= 2;
            advanceTurn();
            actionFlag = 0;
            break;
        case 1:
            switch (Assets.levels[0][frameDelays[units[0].speed]]) {
            case 0:
                units[0].hidden = true;
                units[0].drawY = 0;
                units[0].duration = player.baseHitPoints * 10;
                // Total is the base plus the percentage bonus stored in duration, e.g. base 40 at
                // level 0: duration 400, total (4000 + 400) / 100 = 44.
                player.totalHitPoints = (player.baseHitPoints * 100 + units[0].duration) / 100;
                units[0].anchorY = bonusBase1 * 10;
                break;
            case 1:
                // Levels 1 and 2 write to units[itemIndex] while level 0 writes to units[0];
                // anchorY is always kept on units[0] and feeds player.magic below.
                units[itemIndex].hidden = true;
                units[itemIndex].drawY = 0;
                units[itemIndex].duration = player.baseHitPoints * 15;
                player.totalHitPoints = (player.baseHitPoints * 100 + units[itemIndex].duration) / 100;
                units[0].anchorY = bonusBase1 * 15;
                break;
            case 2:
                units[itemIndex].hidden = true;
                units[itemIndex].drawY = 0;
                units[itemIndex].duration = player.baseHitPoints * 35;
                player.totalHitPoints = (player.baseHitPoints * 100 + units[itemIndex].duration) / 100;
                units[0].anchorY = bonusBase1 * 35;
                break;
            default:
                break itemUse;
            }
            // Magic is bonusBase1 raised by the level percentage, e.g. bonusBase1 20 at level 1:
            // anchorY 300, magic (2000 + 300) / 100 = 23.
            player.magic = (bonusBase1 * 100 + units[0].anchorY) / 100;
            actionDelay = -1;
            player.baseAttack -= 2;
            advanceTurn();
            actionFlag = 0;
            break;
        case 2:
            switch (Assets.levels[0][frameDelays[units[0].speed]]) {
            case 0:
                units[activeIndex].active = true;
                units[activeIndex].drawX = 0;
                units[activeIndex].lastTick = player.defense * 10;
                // Same percentage scheme as above, applied to defense and stored in lastTick, e.g.
                // defense 30 at level 2: lastTick 1500, total (3000 + 1500) / 100 = 45.
                player.totalDefense = (player.defense * 100 + units[activeIndex].lastTick) / 100;
                units[0].anchorX = bonusBase2 * 10;
                break;
            case 1:
                units[activeIndex].active = true;
                units[activeIndex].drawX = 0;
                units[activeIndex].lastTick = player.defense * 20;
                player.totalDefense = (player.defense * 100 + units[activeIndex].lastTick) / 100;
                units[0].anchorX = bonusBase2 * 20;
                break;
            case 2:
                units[activeIndex].active = true;
                units[activeIndex].drawX = 0;
                units[activeIndex].lastTick = player.defense * 50;
                player.totalDefense = (player.defense * 100 + units[activeIndex].lastTick) / 100;
                units[0].anchorX = bonusBase2 * 50;
                break;
            default:
                break itemUse;
            }
            // Speed is recomputed from bonusBase2, not from the current speed, so repeated uses do
            // not stack.
            player.speed = (bonusBase2 * 100 + units[0].anchorX) / 100;
            actionDelay = -1;
            player.baseAttack -= 2;
            advanceTurn();
            actionFlag = 0;
            break;
        case 3:
            // Every valid level has the same effect here; the level only decides whether the
            // effect runs at all.
            switch (Assets.levels[0][frameDelays[units[0].speed]]) {
            case 0:
            case 1:
            case 2:
                break;
            default:
                break itemUse;
            }
            units[activeIndex].locked = true;
            units[activeIndex].drawDepth = 0;
            // maxStamina is set one above the current stamina, not raised by a fixed amount.
            player.maxStamina = player.stamina + 1;
            actionDelay = -1;
            player.baseAttack -= 2;
            advanceTurn();
            actionFlag = 0;
            break;
        case 4:
            // The attack ids check itemLevels[activeIndex] for 0 to 2 but read the effect level
            // from the Assets.levels row itemLevels[0].
            switch (itemLevels[activeIndex]) {
            case 0:
            case 1:
            case 2:
                switch (Assets.levels[itemLevels[0]][frameDelays[units[0].speed]]) {
                case 0:
                    // Raw damage is speed times level percent (10, 15, 20) times the id's percent
                    // (20 to 50 across ids 4 to 9), over 100; e.g. speed 50 at level 1 for id 4
                    // gives 50*15*20/100 = 150, then clampedDifference against the target's stat
                    // 3.
                    damageEnemies(clampedDifference(player.speed * 10 * 20 / 100, enemyStats[activeCrate][3]));
                    break;
                case 1:
                    damageEnemies(clampedDifference(player.speed * 15 * 20 / 100, enemyStats[activeCrate][3]));
                    break;
                case 2:
                    damageEnemies(clampedDifference(player.speed * 20 * 20 / 100, enemyStats[activeCrate][3]));
                }
                // Attack ids neither call advanceTurn nor clear actionFlag; damageEnemies sets
                // actionDelay to 30 instead of -1.
                player.baseAttack -= 2;
            }
            break;
        case 5:
            switch (itemLevels[activeIndex]) {
            case 0:
            case 1:
            case 2:
                switch (Assets.levels[itemLevels[0]][frameDelays[units[0].speed]]) {
                case 0:
                    damageEnemies(clampedDifference(player.speed * 10 * 25 / 100, enemyStats[activeCrate][3]));
                    break;
                case 1:
                    damageEnemies(clampedDifference(player.speed * 15 * 25 / 100, enemyStats[activeCrate][3]));
                    break;
                case 2:
                    damageEnemies(clampedDifference(player.speed * 20 * 25 / 100, enemyStats[activeCrate][3]));
                }
                player.baseAttack -= 2;
            }
            break;
        case 6:
            switch (itemLevels[activeIndex]) {
            case 0:
            case 1:
            case 2:
                switch (Assets.levels[itemLevels[0]][frameDelays[units[0].speed]]) {
                case 0:
                    damageEnemies(clampedDifference(player.speed * 10 * 30 / 100, enemyStats[activeCrate][3]));
                    break;
                case 1:
                    damageEnemies(clampedDifference(player.speed * 15 * 30 / 100, enemyStats[activeCrate][3]));
                    break;
                case 2:
                    damageEnemies(clampedDifference(player.speed * 20 * 30 / 100, enemyStats[activeCrate][3]));
                }
                player.baseAttack -= 2;
            }
            break;
        case 7:
            switch (itemLevels[activeIndex]) {
            case 0:
            case 1:
            case 2:
                switch (Assets.levels[itemLevels[0]][frameDelays[units[0].speed]]) {
                case 0:
                    damageEnemies(clampedDifference(player.speed * 10 * 35 / 100, enemyStats[activeCrate][3]));
                    break;
                case 1:
                    damageEnemies(clampedDifference(player.speed * 15 * 35 / 100, enemyStats[activeCrate][3]));
                    break;
                case 2:
                    damageEnemies(clampedDifference(player.speed * 20 * 35 / 100, enemyStats[activeCrate][3]));
                }
                player.baseAttack -= 2;
            }
            break;
        case 8:
            switch (itemLevels[activeIndex]) {
            case 0:
            case 1:
            case 2:
                switch (Assets.levels[itemLevels[0]][frameDelays[units[0].speed]]) {
                case 0:
                    damageEnemies(clampedDifference(player.speed * 10 * 40 / 100, enemyStats[activeCrate][3]));
                    break;
                case 1:
                    damageEnemies(clampedDifference(player.speed * 15 * 40 / 100, enemyStats[activeCrate][3]));
                    break;
                case 2:
                    damageEnemies(clampedDifference(player.speed * 20 * 40 / 100, enemyStats[activeCrate][3]));
                }
                player.baseAttack -= 2;
            }
            break;
        case 9:
            switch (itemLevels[activeIndex]) {
            case 0:
            case 1:
            case 2:
                switch (Assets.levels[itemLevels[0]][frameDelays[units[0].speed]]) {
                case 0:
                    damageEnemies(clampedDifference(player.speed * 10 * 50 / 100, enemyStats[activeCrate][3]));
                    break;
                case 1:
                    damageEnemies(clampedDifference(player.speed * 15 * 50 / 100, enemyStats[activeCrate][3]));
                    break;
                case 2:
                    damageEnemies(clampedDifference(player.speed * 20 * 50 / 100, enemyStats[activeCrate][3]));
                }
                player.baseAttack -= 2;
            }
        }
        // Ids below 4 count uses in row 0 of Assets.counts; attack ids count in row itemLevels[0].
        // The count is raised even when the switch above left early on an invalid level.
        if (frameDelays[units[0].speed] < 4) {
            Assets.counts[0][frameDelays[units[0].speed]]++;
            // Level thresholds: under 50 uses is level 0, 50 to 98 is level 1, 99 and above is
            // level 2.
            if (Assets.counts[0][frameDelays[units[0].speed]] < 50) {
                Assets.levels[0][frameDelays[units[0].speed]] = 0;
            } else if (Assets.counts[0][frameDelays[units[0].speed]] < 99) {
                Assets.levels[0][frameDelays[units[0].speed]] = 1;
            } else {
                // This test is always false here, since the count is at least 99 in this branch.
                if (Assets.counts[0][frameDelays[units[0].speed]] < 99) {
                    return;
                }
                Assets.levels[0][frameDelays[units[0].speed]] = 2;
            }
        } else {
            Assets.counts[itemLevels[0]][frameDelays[units[0].speed]]++;
            if (Assets.counts[itemLevels[0]][frameDelays[units[0].speed]] < 50) {
                Assets.levels[itemLevels[0]][frameDelays[units[0].speed]] = 0;
            } else if (Assets.counts[itemLevels[0]][frameDelays[units[0].speed]] < 99) {
                Assets.levels[itemLevels[0]][frameDelays[units[0].speed]] = 1;
            } else {
                if (Assets.counts[itemLevels[0]][frameDelays[units[0].speed]] < 99) {
                    return;
                }
                Assets.levels[itemLevels[0]][frameDelays[units[0].speed]] = 2;
            }
        }
    }

    /**
     * Movement steps are animFrames2 pixels; the frame offset only follows while the unit is
     * inside the scrollable band, which is 160 + scrollMargin from the top and bottom edges of a
     * map 16 pixels per row.
     */
    private void moveEnemyUp(int index) {
        enemies[index].translate(0, -this.animFrames2);
        // The bounds use >= and < here but > and <= in moveEnemyDown, so a unit that steps up and
        // then down at a band edge gets matching offset changes.
        if (enemies[index].getY() + 16 >= 160 + this.scrollMargin && enemies[index].getY() + 16 < this.collisionMap3.length * 16 - 160 - this.scrollMargin) {
            enemies[index].frameDelay -= this.animFrames2;
        }
    }

    private void moveEnemyDown(int index) {
        enemies[index].translate(0, this.animFrames2);
        if (enemies[index].getY() + 16 > 160 + this.scrollMargin && enemies[index].getY() + 16 <= this.collisionMap3.length * 16 - 160 - this.scrollMargin) {
            enemies[index].frameDelay += this.animFrames2;
        }
    }

    private void moveEnemyLeft(int index) {
        enemies[index].translate(-this.animFrames2, 0);
        // The horizontal band is asymmetric: 112 + scrollMargin from the left, 128 + scrollMargin
        // from the right edge.
        if (enemies[index].getX() + this.offsetX >= 112 + this.scrollMargin && enemies[index].getX() + this.offsetX < this.collisionMap3[0].length * 16 - 128 - this.scrollMargin) {
            enemies[index].frameStep -= this.animFrames2;
        }
    }

    private void moveEnemyRight(int index) {
        enemies[index].translate(this.animFrames2, 0);
        if (enemies[index].getX() + this.offsetX > 112 + this.scrollMargin && enemies[index].getX() + this.offsetX <= this.collisionMap3[0].length * 16 - 128 - this.scrollMargin) {
            enemies[index].frameStep += this.animFrames2;
        }
    }

    private void moveHeroUp(int index) {
        units[index].translate(0, -this.animFrames2);
        if (units[index].getY() + 16 >= 160 + this.scrollMargin && units[index].getY() + 16 < this.collisionMap3.length * 16 - 160 - this.scrollMargin) {
            // Heroes also scroll the tile map by the same step, keeping the view locked to the
            // hero while inside the band; enemies only adjust their own offset.
            this.game.tileMap.scroll(0, -this.animFrames2, 0, this.graphics);
            units[index].frameDelay -= this.animFrames2;
        }
    }

    private void moveHeroDown(int index) {
        units[index].translate(0, this.animFrames2);
        if (units[index].getY() + 16 > 160 + this.scrollMargin && units[index].getY() + 16 <= this.collisionMap3.length * 16 - 160 - this.scrollMargin) {
            this.game.tileMap.scroll(0, this.animFrames2, 0, this.graphics);
            units[index].frameDelay += this.animFrames2;
        }
    }

    private void moveHeroLeft(int index) {
        units[index].translate(-this.animFrames2, 0);
        if (units[index].getX() + this.offsetX >= 112 + this.scrollMargin && units[index].getX() + this.offsetX < this.collisionMap3[0].length * 16 - 128 - this.scrollMargin) {
            this.game.tileMap.scroll(-this.animFrames2, 0, 0, this.graphics);
            units[index].frameStep -= this.animFrames2;
        }
    }

    private void moveHeroRight(int index) {
        units[index].translate(this.animFrames2, 0);
        if (units[index].getX() + this.offsetX > 112 + this.scrollMargin && units[index].getX() + this.offsetX <= this.collisionMap3[0].length * 16 - 128 - this.scrollMargin) {
            this.game.tileMap.scroll(this.animFrames2, 0, 0, this.graphics);
            units[index].frameStep += this.animFrames2;
        }
    }

    // Walks the node list from headerPanel; false when a node already holds the given tile
    private boolean isPositionFree(int tileX, int tileY) {
        // Returns true for an empty list; as a side effect currentNode is left on the matching
        // node, or null when none matched.
        BattleScreen owner = this;
        ValueNode node = this.headerPanel;

        while (true) {
            owner.currentNode = node;
            if (owner.currentNode == null) {
                return true;
            }

            if (this.currentNode.valueA == tileX && this.currentNode.valueB == tileY) {
                return false;
            }

            owner = this;
            node = (ValueNode) this.currentNode.next;
        }
    }

    private void drawMap(Graphics graphics, Image image, int clipOffset, int drawOffset) {
        // Same slice selection as damageEnemies, but the tile position always comes from units[0]
        // and Y uses offsetY rather than a fixed 16.
        int firstIndex = grid[frameIndex].length / 2 / 4 * arrived;
        int tileX = (units[0].getX() + offsetX) / 16;
        int tileY = (units[0].getY() + offsetY) / 16;

        if (multiRow) {
            for (int index = firstIndex; index < grid[frameIndex].length / 2 / 4 + firstIndex; index++) {
                // The clip is one tile at the pattern cell shifted up by clipOffset rows, while
                // the image is drawn drawOffset rows up and animX pixels left, so only one 16x16
                // frame of a larger strip shows.
                graphics.setClip((tileX + grid[frameIndex][index * 2]) * 16 - game.tileMap.getViewX(), (tileY + grid[frameIndex][index * 2 + 1] - clipOffset) * 16 - game.tileMap.getViewY(), 16, 16);
                graphics.drawImage(image, (tileX + grid[frameIndex][index * 2]) * 16 - game.tileMap.getViewX() - animX, (tileY + grid[frameIndex][index * 2 + 1] - drawOffset) * 16 - game.tileMap.getViewY(), 0);
            }
        } else {
            for (int index = 0; index < grid[frameIndex].length / 2; index++) {
                graphics.setClip((tileX + grid[frameIndex][index * 2]) * 16 - game.tileMap.getViewX(), (tileY + grid[frameIndex][index * 2 + 1] - clipOffset) * 16 - game.tileMap.getViewY(), 16, 16);
                graphics.drawImage(image, (tileX + grid[frameIndex][index * 2]) * 16 - game.tileMap.getViewX() - animX, (tileY + grid[frameIndex][index * 2 + 1] - drawOffset) * 16 - game.tileMap.getViewY(), 0);
            }
        }
    }

    private void drawEnemy(Graphics graphics, Image image, int end, int start, int enemyIndex, int clipYOffset) {
        int enemyX = (enemies[enemyIndex].getX() + offsetX) / 16;
        int enemyY = (enemies[enemyIndex].getY() + 16) / 16;

        // Draws a square of tiles around the enemy tile with start and end used for both axes,
        // e.g. start -1, end 2 covers a 3x3 block.
        for (int row = start; row < end; row++) {
            for (int col = start; col < end; col++) {
                graphics.setClip((enemyX + col) * 16 - game.tileMap.getViewX(), (enemyY + row) * 16 - game.tileMap.getViewY() - clipYOffset, 16, 16);
                // The image is drawn one tile higher than the enemy tile, and clipYOffset moves
                // only the clip, choosing which part shows.
                graphics.drawImage(image, (enemyX + col) * 16 - game.tileMap.getViewX() - animX, (enemyY + row) * 16 - game.tileMap.getViewY() - 16, 0);
            }
        }
    }

    public final void release() {
        clearResources();
        System.gc();
    }

    /**
     * Must run at most once: it dereferences eventHandler, enemies, units and images before
     * nulling them, so a second call throws NullPointerException.
     */
    private void clearResources() {
        for (int index = 0; index < images.length; index++) {
            images[index] = null;
        }

        // These maps and images are static, so clearing them affects every BattleScreen instance
        // and the PathFinder tables it shares.
        collisionMap3 = (short[][]) null;
        collisionMap2 = (short[][]) null;
        player = null;
        heroAnims = (int[][]) null;
        labels = null;
        frameDelays = null;
        itemLevels = null;
        cooldowns = null;
        enemyFrame = null;
        enemyStats = (int[][]) null;
        defeated = null;
        graphics = null;
        grid = (int[][]) null;
        backBuffer = null;
        buffer = null;
        images = null;
        digitsImage = null;
        barImage = null;
        coinImage = null;
        eventHandler.clear();
        eventHandler = null;
        headerPanel = null;
        current = null;
        closedList = null;
        currentNode = null;
        currentNode2 = null;
        cursorNode = null;
        collisionMap = (int[][]) null;
        diagOffsets = (int[][]) null;
        itemMap = (int[][]) null;

        for (int index = 0; index < enemies.length; index++) {
            enemies[index].keyFrames = (int[][]) null;
            enemies[index].frameSequences = (int[][]) null;
            enemies[index].sheet = null;
        }

        units[0].customSequences = (int[][]) null;
        itemQueue = null;
        path = null;
        enemies = null;
        units = null;
        PathFinder.distance = (int[][]) null;
        PathFinder.pathTrail = (int[][]) null;
        PathFinder.path = (int[][]) null;
        openQueue = null;
        digitsImage = null;
        barImage = null;
        coinImage = null;
        System.gc();
    }
}
