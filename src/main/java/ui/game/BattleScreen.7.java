package ui.game;

import elements.AnimatedSprite;
import javax.microedition.lcdui.Graphics;

public final class BattleScreen {

    public Graphics graphics = null;

    private int moveStep = 8;

    private boolean busy = false;

    private Hero player = null;
    private AnimatedSprite[] units = null;
    private AnimatedSprite[] enemies = null;

    int offsetX = 2;
    int offsetY = 16;

    static short[][] collisionMap2 = (short[][]) null;

    static short[][] collisionMap3 = (short[][]) null;

    int actorIndex;

    int hoverIndex = 0;

    int elapsed = 0;
    int killCount = 0;

    boolean fightStarted = false;
    int enemyIndex;
    int[] path;
    int enemyCount;
    int countdown;

    boolean moving = false;

    boolean running = true;

    boolean attacking = false;

    boolean cheatMode = false;

    boolean checkPlacement = false;

    boolean allPlaced = false;

    boolean bossSpawned = false;

    int[] itemQueue;
    boolean attacking2 = false;

    boolean dying = false;

    int kills;
    int hits;

    int deathCount;
    boolean bonusPending = false;
    int activeCrate;
    int[][] enemyStats;

    int ammo;
    int stepCount;

    int[][] unitStats;
    int animating;
    int fireDelay;
    int activeIndex;
    int retries;
    boolean[] defeated;

    int[] cooldowns;
    int[] enemyFrame;

    private int cameraX;
    private int cameraY;

    private int[][] animIndexB;

    Game game;

    private int nextStateCode;
    int mode;
    int jumpTimer;
    int decayRate;
    public int actionDelay;
    private int holdTime;
    int lockedBlocks;

    /**
     * Moves the camera one moveStep toward the unit's frameStep/frameDelay on each call,
     * diagonally while both axes differ and straight once one matches. An axis only counts as
     * arrived on exact equality. For example, from (0,0) toward (16,8) with step 8, it goes
     * diagonally to (8,8) and then along x to (16,8). cameraX/cameraY must stay in step with the
     * map scroll, so every branch changes both together.
     */
    private void scrollTowardUnit(int unitIndex) {
        if (cameraX
            == units[unitIndex].frameStep
            && cameraY
            > units[unitIndex].frameDelay) {
            cameraY -= moveStep;
            game.map
                .scrollBy(
                    0,
                    -moveStep,
                    0,
                    graphics);
        } else if (cameraX
            == units[unitIndex].frameStep
            && cameraY
            < units[unitIndex].frameDelay) {
            cameraY
                += moveStep;
            game.map
                .scrollBy(
                    0,
                    moveStep,
                    0,
                    graphics);
        } else if (cameraX
            > units[unitIndex].frameStep
            && cameraY
            == units[unitIndex].frameDelay) {
            cameraX -= moveStep;
            game.map
                .scrollBy(
                    -moveStep,
                    0,
                    0,
                    graphics);
        } else if (cameraX
            < units[unitIndex].frameStep
            && cameraY
            == units[unitIndex].frameDelay) {
            cameraX += moveStep;
            game.map
                .scrollBy(
                    moveStep,
                    0,
                    0,
                    graphics);
        } else if (cameraX
            < units[unitIndex].frameStep
            && cameraY
            < units[unitIndex].frameDelay) {
            cameraX += moveStep;
            cameraY
                += moveStep;
            game.map
                .scrollBy(
                    moveStep,
                    moveStep,
                    0,
                    graphics);
        } else if (cameraX
            > units[unitIndex].frameStep
            && cameraY
            > units[unitIndex].frameDelay) {
            cameraX -= moveStep;
            cameraY -= moveStep;
            game.map.scrollBy(-moveStep, -moveStep, 0, graphics);
        } else if (cameraX
            > units[unitIndex].frameStep
            && cameraY
            < units[unitIndex].frameDelay) {
            cameraX -= moveStep;
            cameraY
                += moveStep;
            game.map
                .scrollBy(
                    -moveStep,
                    moveStep,
                    0,
                    graphics);
        } else if (cameraX
            < units[unitIndex].frameStep
            && cameraY
            > units[unitIndex].frameDelay) {
            cameraX += moveStep;
            cameraY -= moveStep;
            game.map
                .scrollBy(
                    moveStep,
                    -moveStep,
                    0,
                    graphics);
        }
    }

    // rowA is the target column, rowB the target row
    private void setFacing(int unitIndex, int rowA, int rowB) {
        // Tile coordinates use (x + offsetX) / 16 for the column and (y + 16) / 16 for the row,
        // the same conversion used across this class. loopCount records the facing: 0 when the
        // target is below, 3 above, 2 right and 1 left. isInLineOfBlock reads these same codes.
        if (rowA
            == (enemies[unitIndex].getX() + offsetX)
                / 16
            && rowB
                > (enemies[unitIndex].getY() + 16)
                    / 16) {
            enemies[unitIndex].loopCount = 0;
            enemies[unitIndex]
                .setSequence(animIndexB[1]);
        } else if (rowA
            == (enemies[unitIndex].getX() + offsetX)
                / 16
            && rowB
                < (enemies[unitIndex].getY() + 16)
                    / 16) {
            enemies[unitIndex].loopCount = 3;
            enemies[unitIndex]
                .setSequence(animIndexB[0]);
        } else if (rowA
            > (enemies[unitIndex].getX() + offsetX)
                / 16
            && rowB
                == (enemies[unitIndex].getY() + 16)
                    / 16) {
            enemies[unitIndex].loopCount = 2;
            enemies[unitIndex]
                .setSequence(animIndexB[3]);
        } else if (rowA
            < (enemies[unitIndex].getX() + offsetX)
                / 16
            && rowB
                == (enemies[unitIndex].getY() + 16)
                    / 16) {
            enemies[unitIndex].loopCount = 1;
            enemies[unitIndex]
                .setSequence(animIndexB[2]);
        } else {
            return;
        }

        enemies[unitIndex]
            .setSequenceIndex(4);
    }


    /**
     * If Movement finds a clear path from the enemy's cached tile to
     * units[0].maxFrame/frameOffset, the enemy's cell in collisionMap3 is freed. Otherwise the
     * cell is marked 2, boundsWidth is cleared and enemyIndex counts one more blocked enemy.
     */
    private void markBlocked(int index) {
        if (Movement.isPathClear(
            enemyStats[index][6],
            cooldowns[index]
                / 16,
            enemyFrame[index]
                / 16,
            units[0].maxFrame,
            units[0].frameOffset,
            false)) {
            collisionMap3[
                (enemies[index]
                    .getY() + 16)
                    / 16][
                (enemies[index]
                    .getX() + offsetX)
                    / 16] =
                0;
        } else {
            enemies[index]
                .boundsWidth = 0;
            collisionMap3[
                (enemies[index]
                    .getY() + 16)
                    / 16][
                (enemies[index]
                    .getX() + offsetX)
                    / 16] =
                2;
            enemyIndex++;
        }
    }


    // Looks for a free cell at the given distance from the player, on the enemy's side
    private boolean findEscapeRoute(int index, int dist, int shift) {
        // frameSequences is replaced with dist empty rows on every call, so anything stored by an
        // earlier call is discarded.
        enemies[index]
            .frameSequences
            = (int[][])
                null;
        enemies[index]
            .frameSequences =
            new int[2][dist];
        // fireDelay and animating are reused here as the player's row and column.
        fireDelay =
            (units[0].getY()
                + 16)
                / 16;
        animating =
            (units[0].getX() + offsetX)
                / 16;
        if ((enemies[index].getY() + 16)
            / 16
            == (units[0].getY() + 16)
                / 16
            && (enemies[index].getX() + offsetX)
                / 16
                > (units[0].getX() + offsetX)
                    / 16) {
            // Both indices are checked against collisionMap2.length - 1 before being read, and the
            // lower bound is strictly above 0, so row 0 and column 0 are never chosen.
            if (fireDelay - shift > 0
                && animating + dist
                    < collisionMap2.length - 1
                && collisionMap2[fireDelay - shift][
                        animating + dist]
                    == 0) {
                enemies[index]
                    .frameSequences[
                    enemies[index]
                        .frameCursor][1] =
                    fireDelay - shift;
                enemies[index]
                    .frameSequences[
                    enemies[index]
                        .frameCursor][0] =
                    animating + dist;
                enemies[index]
                    .frameCursor++;
                enemies[index]
                    .boundsHeight = 1;
                enemies[index].flipY =
                    true;
                return true;
            } else if (fireDelay + shift
                    < collisionMap2.length - 1
                && animating + dist
                    < collisionMap2.length - 1
                && collisionMap2[fireDelay + shift][
                        animating + dist]
                    == 0) {
                enemies[index]
                    .frameSequences[
                    enemies[index]
                        .frameCursor][1] =
                    fireDelay + shift;
                enemies[index]
                    .frameSequences[
                    enemies[index]
                        .frameCursor][0] =
                    animating + dist;
                enemies[index]
                    .frameCursor++;
                enemies[index]
                    .boundsHeight = 1;
                enemies[index].flipY =
                    true;
                return true;
            }

        } else if ((enemies[index].getY() + 16)
            / 16
            == (units[0].getY() + 16)
                / 16
            && (enemies[index].getX() + offsetX)
                / 16
                < (units[0].getX() + offsetX)
                    / 16) {
            if (fireDelay - shift > 0
                && animating - dist > 0
                && collisionMap2[fireDelay - shift][
                        animating - dist]
                    == 0) {
                enemies[index]
                    .frameSequences[
                    enemies[index]
                        .frameCursor][1] =
                    fireDelay - shift;
                enemies[index]
                    .frameSequences[
                    enemies[index]
                        .frameCursor][0] =
                    animating - dist;
                enemies[index]
                    .frameCursor++;
                enemies[index]
                    .boundsHeight = 2;
                enemies[index].flipY =
                    true;
                return true;
            } else if (fireDelay + shift
                    < collisionMap2.length - 1
                && animating - dist > 0
                && collisionMap2[fireDelay + shift][
                        animating - dist]
                    == 0) {
                enemies[index]
                    .frameSequences[
                    enemies[index]
                        .frameCursor][1] =
                    fireDelay + shift;
                enemies[index]
                    .frameSequences[
                    enemies[index]
                        .frameCursor][0] =
                    animating - dist;
                enemies[index]
                    .frameCursor++;
                enemies[index]
                    .boundsHeight = 2;
                enemies[index].flipY =
                    true;
                return true;
            }
        } else if ((enemies[index].getY() + 16)
            / 16
            > (units[0].getY() + 16)
                / 16
            && (enemies[index].getX() + offsetX)
                / 16
                == (units[0].getX() + offsetX)
                    / 16) {
            if (animating - shift > 0
                && fireDelay + dist
                    < collisionMap2.length - 1
                && collisionMap2[fireDelay + dist][
                        animating - shift]
                    == 0) {
                enemies[index]
                    .frameSequences[
                    enemies[index]
                        .frameCursor][1] =
                    fireDelay + dist;
                enemies[index]
                    .frameSequences[
                    enemies[index]
                        .frameCursor][0] =
                    animating - shift;
                enemies[index]
                    .frameCursor++;
                enemies[index]
                    .boundsHeight = 3;
                enemies[index].flipY =
                    true;
                return true;
            } else if (animating + shift
                    < collisionMap2.length - 1
                && fireDelay + dist
                    < collisionMap2.length - 1
                && collisionMap2[fireDelay + dist][
                        animating + shift]
                    == 0) {
                enemies[index]
                    .frameSequences[
                    enemies[index]
                        .frameCursor][1] =
                    fireDelay + dist;
                enemies[index]
                    .frameSequences[
                    enemies[index]
                        .frameCursor][0] =
                    animating + shift;
                enemies[index]
                    .frameCursor++;
                enemies[index]
                    .boundsHeight = 3;
                enemies[index].flipY =
                    true;
                return true;
            }
        } else if ((enemies[index].getY() + 16)
            / 16
            < (units[0].getY() + 16)
                / 16
            && (enemies[index].getX() + offsetX)
                / 16
                == (units[0].getX() + offsetX)
                    / 16) {
            if (animating - shift > 0
                && fireDelay - dist > 0
                && collisionMap2[fireDelay - dist][
                        animating - shift]
                    == 0) {
                enemies[index]
                    .frameSequences[
                    enemies[index]
                        .frameCursor][1] =
                    fireDelay - dist;
                enemies[index]
                    .frameSequences[
                    enemies[index]
                        .frameCursor][0] =
                    animating - shift;
                enemies[index]
                    .frameCursor++;
                enemies[index]
                    .boundsHeight = 0;
                enemies[index].flipY =
                    true;
                return true;
            } else if (animating + shift
                    < collisionMap2.length - 1
                && fireDelay - dist > 0
                && collisionMap2[fireDelay - dist][
                        animating + shift]
                    == 0) {
                enemies[index]
                    .frameSequences[
                    enemies[index]
                        .frameCursor][1] =
                    fireDelay - dist;
                enemies[index]
                    .frameSequences[
                    enemies[index]
                        .frameCursor][0] =
                    animating + shift;
                enemies[index]
                    .frameCursor++;
                enemies[index]
                    .boundsHeight = 0;
                enemies[index].flipY =
                    true;
                return true;
            }
        }
        return false;
    }

    // Plans the enemies' routes for the next turn and decides who moves first
    private void resetPlanning() {
        mode = -1;
        enemyIndex = 0;
        for (int i = 0; i < units.length; i++) {
            units[i].paused = false;
            units[i].repeatCount = 0;
            units[i]
                .boundsWidth = 0;
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].startY = 0;
            enemies[i].startX = 0;
            enemies[i].repeatCount = 0;
            // These cache the enemy's pixel position, with x offset by offsetX and y by offsetY.
            // Divide by 16 to get the tile passed to Movement.isPathClear.
            cooldowns[i] =
                enemies[i].getX()
                    + offsetX;
            enemyFrame[i] =
                enemies[i].getY()
                    + offsetY;
            // The Movement counters are cleared for each enemy so that one enemy's search does not
            // carry into the next.
            Movement.visitCount = 0;
            Movement.blockCount = 0;
            Movement.moveCount = 0;
            enemies[i].frameCursor =
                0;
            if (!defeated[i]
                && !enemies[i].reversed) {
                // enemyStats[i][7] selects the behaviour. Types 1 and 2 may step away from the
                // player when lined up with it. Any other type paths straight at units[0].
                if (enemyStats[i][7] == 1
                    || enemyStats[i][7]
                        == 2) {
                    // isInLine uses a strict upper bound, so passing enemyStats[i][6] + 1 makes
                    // distances 1 through enemyStats[i][6] count.
                    if (isInLine(
                        (enemies[i]
                            .getX() + offsetX)
                            / 16,
                        (enemies[i]
                            .getY() + 16)
                            / 16,
                        (units[0].getX() + offsetX)
                            / 16,
                        (units[0].getY() + 16)
                            / 16,
                        enemyStats[i][6] + 1)) {
                        int aggression =
                            tools.RandomUtil.randomInt(
                                0,
                                9);
                        if (aggression < 0) {
                            if (!Movement
                                .isPathClear(
                                    enemyStats[i][5],
                                    cooldowns[i]
                                        / 16,
                                    enemyFrame[i]
                                        / 16,
                                    (units[0].getX() + offsetX)
                                        / 16,
                                    (units[0].getY() + 16)
                                        / 16,
                                    false)) {
                                enemies[i].mirrored =
                                    true;
                                enemies[i]
                                    .boundsWidth =
                                    0;
                                collisionMap3[
                                    (enemies[i]
                                        .getY() + 16)
                                        / 16][
                                    (enemies[i]
                                        .getX() + offsetX)
                                        / 16] =
                                    2;
                                enemyIndex++;
                            }
                        } else {
                            if (enemyStats[i][7]
                                == 1) {
                                if (findEscapeRoute(i, 2, 1)) {
                                    // findEscapeRoute stores at most one candidate, so frameCursor
                                    // is 1 here and this pick is always index 0.
                                    retries =
                                        tools.RandomUtil.randomInt(
                                            0,
                                            enemies[i]
                                                    .frameCursor
                                                - 1);
                                    if (!Movement
                                        .isPathClear(
                                            enemyStats[i][5],
                                            cooldowns[i]
                                                / 16,
                                            enemyFrame[i]
                                                / 16,
                                            enemies[i]
                                                    .frameSequences[
                                                    retries][0],
                                            enemies[i]
                                                    .frameSequences[
                                                    retries][1],
                                            true)) {
                                        enemies[i].mirrored =
                                            true;
                                        enemies[i]
                                            .boundsWidth =
                                            0;
                                        collisionMap3[
                                            (enemies[i]
                                                .getY() + 16)
                                                / 16][
                                            (enemies[i]
                                                .getX() + offsetX)
                                                / 16] =
                                            2;
                                        enemyIndex++;
                                    }
                                } else {
                                    markBlocked(i);
                                }
                            }
                            if (enemyStats[i][7]
                                == 2) {
                                if (findEscapeRoute(i, 3, 2)) {
                                    retries =
                                        tools.RandomUtil.randomInt(
                                            0,
                                            enemies[i]
                                                    .frameCursor
                                                - 1);
                                    if (!Movement
                                        .isPathClear(
                                            enemyStats[i][5],
                                            cooldowns[i]
                                                / 16,
                                            enemyFrame[i]
                                                / 16,
                                            enemies[i]
                                                    .frameSequences[
                                                    retries][0],
                                            enemies[i]
                                                    .frameSequences[
                                                    retries][1],
                                            true)) {
                                        enemies[i].mirrored =
                                            true;
                                        enemies[i]
                                            .boundsWidth =
                                            0;
                                        collisionMap3[
                                            (enemies[i]
                                                .getY() + 16)
                                                / 16][
                                            (enemies[i]
                                                .getX() + offsetX)
                                                / 16] =
                                            2;
                                        enemyIndex++;
                                    }
                                } else {
                                    markBlocked(i);
                                }
                            }
                        }
                    } else {
                        markBlocked(i);
                    }
                } else {
                    if (!Movement
                        .isPathClear(
                            enemyStats[i][5],
                            cooldowns[i]
                                / 16,
                            enemyFrame[i]
                                / 16,
                            (units[0].getX() + offsetX)
                                / 16,
                            (units[0].getY() + 16)
                                / 16,
                            false)) {
                        enemies[i].mirrored =
                            true;
                        enemies[i]
                            .boundsWidth = 0;
                        collisionMap3[
                            (enemies[i]
                                .getY() + 16)
                                / 16][
                            (enemies[i]
                                .getX() + offsetX)
                                / 16] =
                            2;
                        enemyIndex++;
                    }
                }
                // keyFrames ends up referring to Movement.route itself. The array allocated just
                // above is replaced straight away.
                enemies[i].keyFrames =
                    (int[][])
                        null;
                enemies[i].keyFrames =
                    new int[
                        Movement
                            .route.length][2];
                enemies[i].keyFrames =
                    Movement.route;
                enemies[i].startX = 0;
                enemies[i].startY = 0;
                enemies[i].repeatCount =
                    0;
                enemies[i].paused = false;
                enemies[i].frameCursor =
                    0;
                enemies[i]
                    .frameSequences =
                    (int[][])
                        null;
            }
        }
        path = null;
        path =
            new int[enemies.length];
        enemyCount = 0;
        countdown = 0;

        // countdown becomes the index of the live enemy with the longest route. Because the test
        // is <=, a later enemy wins a tie. Enemies marked mirrored (blocked) or reversed (acting)
        // are left out.
        for (int i = 0;
            i < enemies.length;
            i++) {
            if (!defeated[i]
                && !enemies[i].mirrored
                && !enemies[i].reversed) {
                path[i] =
                    enemies[i].keyFrames.length;

                if (enemyCount
                    <= path[i]) {
                    enemyCount =
                        path[i];
                    countdown = i;
                }
            }
        }
        itemQueue = null;
        itemQueue =
            new int[units.length];
        kills = 0;
        hits = 0;
        // hits is likewise the index of the idle unit with the most customSequences, with later
        // units winning ties. kills holds that count.
        for (int i = 0;
            i < units.length;
            i++) {
            if (!units[i].enabled
                && !units[i].stopped
                && !units[i].reversed) {
                itemQueue[i] =
                    units[i]
                        .customSequences.length;
                if (kills
                    <= itemQueue[i]) {
                    kills = itemQueue[i];
                    hits = i;
                }
            }
        }

        // running ends true only if some idle unit's count reaches the longest enemy route. The
        // loop stops at the first such unit and otherwise leaves running false.
        for (int i = 0;
            i < units.length;
            i++) {
            if (!units[i].enabled
                && !units[i].stopped
                && !units[i].reversed && kills >= enemyCount) {
                running = true;
                break;
            } else {
                running = false;
            }
        }
        // actionDelay 4 with nextStateCode -1 hands control to the state that follows planning.
        actionDelay = 4;
        nextStateCode = -1;
    }

    /**
     * Square (Chebyshev) range check. It includes diagonals and the same tile, so radius 1 covers
     * the 8 neighbours plus the centre.
     */
    private static boolean isWithinRange(int x1, int y1, int x2, int y2, int radius) {
        int deltaX = Math.abs(x2 - x1);
        int deltaY = Math.abs(y2 - y1);
        if (deltaX <= radius
            && deltaY <= radius) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when the points share a row or a column, at a distance from 1 to radius - 1. The
     * same tile never counts.
     */
    private static boolean isInLine(int x1, int y1, int x2, int y2, int radius) {
        int diff = y1 - y2;
        if (x1 == x2 && diff > 0
            && diff < radius) {
            return true;
        }
        diff = y2 - y1;
        if (x1 == x2 && diff > 0
            && diff < radius) {
            return true;
        }
        diff = x2 - x1;
        if (y1 == y2 && diff > 0
            && diff < radius) {
            return true;
        }
        diff = x1 - x2;
        if (y1 == y2 && diff > 0
            && diff < radius) {
            return true;
        }
        return false;
    }

    /**
     * Like isInLine, but each direction counts only when units[index].stepX faces it: 2 up, 3
     * down, 1 right, 0 left. The radius bound is exclusive.
     */
    private boolean isInLineOfType(int x1, int y1, int x2, int y2, int radius, int index) {
        int diff = y1 - y2;
        if (units[index].stepX == 2
            && x1 == x2 && diff > 0
            && diff < radius) {
            return true;
        }
        diff = y2 - y1;
        if (units[index].stepX == 3
            && x1 == x2 && diff > 0
            && diff < radius) {
            return true;
        }
        diff = x2 - x1;
        if (units[index].stepX == 1
            && y1 == y2 && diff > 0
            && diff < radius) {
            return true;
        }
        diff = x1 - x2;
        if (units[index].stepX == 0
            && y1 == y2 && diff > 0
            && diff < radius) {
            return true;
        }
        return false;
    }

    /**
     * Uses the loopCount facing codes set by setFacing. Unlike isInLineOfType, the distance may
     * equal radius.
     */
    private boolean isInLineOfBlock(int x1, int y1, int x2, int y2, int radius, int index) {
        int diff = y1 - y2;
        if (enemies[index].loopCount == 3
            && x1 == x2 && diff > 0
            && diff <= radius) {
            return true;
        }
        diff = y2 - y1;
        if (enemies[index].loopCount == 0
            && x1 == x2 && diff > 0
            && diff <= radius) {
            return true;
        }
        diff = x2 - x1;
        if (enemies[index].loopCount == 2
            && y1 == y2 && diff > 0
            && diff <= radius) {
            return true;
        }
        diff = x1 - x2;
        if (enemies[index].loopCount == 1
            && y1 == y2 && diff > 0
            && diff <= radius) {
            return true;
        }
        return false;
    }

    /**
     * decayRate and jumpTimer are the pixel y and x being tested. Each check first keeps the
     * neighbouring tile inside the map, then requires it to be 0 in collisionMap3. Here decayRate
     * must be at least 16, so the tile above is row 0 or lower.
     */
    private boolean canMoveUp() {
        if (decayRate
            + 16
            - 16
            >= 16
            && collisionMap3[
                (decayRate
                    + offsetY
                    - 16)
                    / 16][
                (jumpTimer
                    + offsetX)
                    / 16]
                == 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean canMoveDown() {
        if (decayRate
            + 16
            + 16
            < collisionMap3.length
                * 16
                - 16
            && collisionMap3[
                (decayRate
                    + offsetY
                    + 16)
                    / 16][
                (jumpTimer
                    + offsetX)
                    / 16]
                == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The bound works out to jumpTimer >= 30, so the left neighbour is never column 0.
     */
    private boolean canMoveLeft() {
        if (jumpTimer
            - 16
            + 2
            >= 16
            && collisionMap3[
                (decayRate
                    + offsetY)
                    / 16][
                (jumpTimer
                    - 16
                    + offsetX)
                    / 16]
                == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keeps the right neighbour at least one tile short of the last column.
     */
    private boolean canMoveRight() {
        if (jumpTimer
            + 16
            + 2
            < collisionMap3[0].length
                * 16
                - 16
            && collisionMap3[
                (decayRate
                    + offsetY)
                    / 16][
                (jumpTimer
                    + 16
                    + offsetX)
                    / 16]
                == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns attack minus defense, floored at 0, for example (45, 30) gives 15 and (35, 40) gives
     * 0. lockedBlocks keeps the raw difference, which may be negative.
     */
    private int clampedDifference(int attackValue, int defenseValue) {
        lockedBlocks =
            attackValue - defenseValue;
        if (lockedBlocks >= 0) {
            return lockedBlocks;
        } else {
            return 0;
        }
    }

    /**
     * Only health below zero marks the enemy defeated, so exactly 0 leaves it in play.
     */
    private void markRemoved(int index) {
        if (enemyStats[index][0]
            < 0) {
            defeated[index] = true;
        }
    }

    /**
     * Closes the current unit's action by marking its cell 3 and moving activeIndex to the next
     * unit that is not enabled. Once every unit has acted, it resets to 0, picks enemy actions and
     * gives the turn to the first acting (reversed) enemy with delay 22, or uses delay 10 if none
     * acts. Does nothing while checkPlacement is set.
     */
    private void advanceTurn() {
        if (!checkPlacement) {
            busy = false;
            actionDelay = -1;
            if (activeIndex
                < units.length) {
                collisionMap3[
                    (units[activeIndex].getY() + 16)
                        / 16][
                    (units[activeIndex].getX() + offsetX)
                        / 16] =
                    3;

                activeIndex++;

                // Enabled units are skipped. If none remains, activeIndex ends at units.length,
                // which triggers the enemy phase below.
                for (int i =
                    activeIndex;
                    i < units.length;
                    i++) {
                    if (!units[i].enabled) {
                        activeIndex =
                            i;
                        break;
                    }
                    activeIndex++;
                }

                if (activeIndex
                    < units.length) {
                    actionDelay =
                        17;
                    holdTime = 0;
                    mode = -1;
                    nextStateCode = -1;
                }
            }

            if (activeIndex
                == units.length) {
                activeIndex = 0;

                chooseActions();

                for (int i =
                    0;
                    i < enemies.length;
                    i++) {
                    if (enemies[i]
                        .reversed) {
                        activeCrate = i;
                        actionDelay =
                            22;
                        nextStateCode =
                            -1;
                        mode = -1;
                        holdTime = 1;
                        return;
                    }
                }
                actionDelay = 10;
            }
        }
    }


    /**
     * Continues the enemy phase from the enemy after activeCrate. When no acting enemy is left,
     * control returns to the first unit that is not enabled. If every unit is enabled, actionDelay
     * is left unchanged.
     */
    private void selectNextTarget() {
        for (
            int i = activeCrate + 1;
            i < enemies.length;
            i++) {
            if (enemies[i]
                .reversed) {
                activeCrate = i;
                actionDelay = 22;
                holdTime = 1;
                return;
            }
        }
        for (int i = 0; i < units.length; i++) {
            if (!units[i].enabled) {
                actorIndex = i;
                actionDelay = 10;
                return;
            }
        }
    }

    /**
     * Only type 2 enemies that are neither defeated nor frozen decide here. Each one sets reversed
     * to mark whether it acts, and lastFrame to record which action. The break ends the unit loop
     * after the first decision, so later j values matter only when no range matched for the
     * earlier ones.
     */
    private void chooseActions() {
        for (int i = 0; i < enemies.length; i++) {
            for (int j = 0; j < units.length; j++) {
                if (enemyStats[i][7]
                    == 2
                    && !defeated[i]
                    && !enemies[i].frozen) {
                    // Below 50 in enemyStats[i][0], the enemy takes action 0 (heal) only on a roll
                    // above 8, and otherwise does nothing this turn.
                    if (enemyStats[i][0]
                        < 50) {
                        int mood =
                            tools.RandomUtil.randomInt(
                                1,
                                10);
                        if (mood > 8) {
                            enemies[i].lastFrame =
                                0;
                            enemies[i].reversed =
                                true;
                        } else {
                            enemies[i].reversed =
                                false;
                        }
                        break;
                    } else if (
                        isWithinRange(
                            (enemies[i]
                                .getX() + offsetX)
                                / 16,
                            (enemies[i]
                                .getY() + 16)
                                / 16,
                            (units[0].getX() + offsetX)
                                / 16,
                            (units[0].getY() + 16)
                                / 16,
                            1)) {
                        int mood =
                            tools.RandomUtil.randomInt(
                                1,
                                10);
                        if (mood > 5) {
                            int assault =
                                tools.RandomUtil.randomInt(
                                    3,
                                    3);
                            enemies[i].lastFrame =
                                assault;
                            enemies[i].reversed =
                                true;
                        } else {
                            enemies[i].reversed =
                                false;
                        }
                        break;
                    } else if (
                        isWithinRange(
                            (enemies[i]
                                .getX() + offsetX)
                                / 16,
                            (enemies[i]
                                .getY() + 16)
                                / 16,
                            (units[0].getX() + offsetX)
                                / 16,
                            (units[0].getY() + 16)
                                / 16,
                            2)) {
                        int mood =
                            tools.RandomUtil.randomInt(
                                1,
                                10);
                        if (mood > 5) {
                            int assault =
                                tools.RandomUtil.randomInt(
                                    1,
                                    2);
                            enemies[i].lastFrame =
                                assault;
                            enemies[i].reversed =
                                true;
                        } else {
                            enemies[i].reversed =
                                false;
                        }
                        break;
                    } else if (
                        isWithinRange(
                            (enemies[i]
                                .getX() + offsetX)
                                / 16,
                            (enemies[i]
                                .getY() + 16)
                                / 16,
                            (units[j]
                                .getX() + offsetX)
                                / 16,
                            (units[j]
                                .getY() + 16)
                                / 16,
                            3)) {
                        int mood =
                            tools.RandomUtil.randomInt(
                                1,
                                10);
                        if (mood > 3) {
                            enemies[i].lastFrame =
                                3;
                            enemies[i].reversed =
                                true;
                        } else {
                            enemies[i].reversed =
                                false;
                        }
                        break;
                    } else {
                        enemies[i].reversed =
                            false;
                    }
                }
            }
        }
    }

    /**
     * Carries out the acting enemy's lastFrame. Action 0 heals 30, capped at
     * enemyStats[activeCrate][1], and moves straight on to the next enemy. Actions 1 to 3 hit
     * units[0] only if it is within range 1, 2 or 3, adding 20, 15 or 10 to
     * enemyStats[activeCrate][2] before defense. They set actionDelay 31 whether or not they hit.
     */
    private void performAttack() {
        switch (enemies[activeCrate]
            .lastFrame) {
            case 0 :
                enemyStats[activeCrate][0] +=
                    30;
                if (
                    enemyStats[activeCrate][0]
                        > enemyStats[activeCrate][1]) {
                    enemyStats[activeCrate][0] =
                        enemyStats[activeCrate][1];
                }
                selectNextTarget();
                return;
            case 1 :
                if (isWithinRange(
                    (enemies[activeCrate]
                        .getX() + offsetX)
                        / 16,
                    (enemies[activeCrate]
                        .getY() + 16)
                        / 16,
                    (units[0].getX() + offsetX)
                        / 16,
                    (units[0].getY() + 16)
                        / 16,
                    1)) {
                    // A stopped units[0] takes half damage, with integer division. For example,
                    // attack 25 + 20 against defense 30 gives 15, halved to 7. tickCounter
                    // receives the same amount that was subtracted from health.
                    if (units[0].stopped) {
                        player
                            .health -=
                            clampedDifference(
                                enemyStats[activeCrate][2]
                                    + 20,
                                player.defense)
                                / 2;
                        units[0]
                            .tickCounter =
                            clampedDifference(
                                enemyStats[activeCrate][2]
                                    + 20,
                                player.defense)
                                / 2;
                    } else {
                        player
                            .health -=
                            clampedDifference(
                                enemyStats[activeCrate][2]
                                    + 20,
                                player.defense);
                        units[0]
                            .tickCounter =
                            clampedDifference(
                                enemyStats[activeCrate][2]
                                    + 20,
                                player.defense);
                    }
                    attacking2 = true;
                    units[0]
                        .playing = true;
                }
                actionDelay =
                    31;
                return;
            case 2 :
                if (isWithinRange(
                    (enemies[activeCrate]
                        .getX() + offsetX)
                        / 16,
                    (enemies[activeCrate]
                        .getY() + 16)
                        / 16,
                    (units[0].getX() + offsetX)
                        / 16,
                    (units[0].getY() + 16)
                        / 16,
                    2)) {
                    if (units[0].stopped) {
                        player
                            .health -=
                            clampedDifference(
                                enemyStats[activeCrate][2]
                                    + 15,
                                player.defense)
                                / 2;
                        units[0]
                            .tickCounter =
                            clampedDifference(
                                enemyStats[activeCrate][2]
                                    + 15,
                                player.defense)
                                / 2;
                    } else {
                        player
                            .health -=
                            clampedDifference(
                                enemyStats[activeCrate][2]
                                    + 15,
                                player.defense);
                        units[0]
                            .tickCounter =
                            clampedDifference(
                                enemyStats[activeCrate][2]
                                    + 15,
                                player.defense);
                    }
                    attacking2 = true;
                    units[0]
                        .playing = true;
                }
                actionDelay =
                    31;
                return;
            case 3 :
                if (isWithinRange(
                    (enemies[activeCrate]
                        .getX() + offsetX)
                        / 16,
                    (enemies[activeCrate]
                        .getY() + 16)
                        / 16,
                    (units[0].getX() + offsetX)
                        / 16,
                    (units[0].getY() + 16)
                        / 16,
                    3)) {
                    if (units[0].stopped) {
                        player
                            .health -=
                            clampedDifference(
                                enemyStats[activeCrate][2]
                                    + 10,
                                player.defense)
                                / 2;
                        units[0]
                            .tickCounter =
                            clampedDifference(
                                enemyStats[activeCrate][2]
                                    + 10,
                                player.defense)
                                / 2;
                    } else {
                        player
                            .health -=
                            clampedDifference(
                                enemyStats[activeCrate][2]
                                    + 10,
                                player.defense);
                        units[0]
                            .tickCounter =
                            clampedDifference(
                                enemyStats[activeCrate][2]
                                    + 10,
                                player.defense);
                    }
                    attacking2 = true;
                    units[0]
                        .playing = true;
                }
                actionDelay =
                    31;
                return;
        }
        return;
    }

}
