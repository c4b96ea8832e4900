package ui.game;

import control.GameSettings;
import elements.AnimatedSprite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tools.Assets;
import tools.GraphicsUtil;

public final class BattleScreen {
    public Graphics graphics = null;
    private int spriteDivisor = 4;
    private int substep;
    private boolean pendingAction = false;
    private LevelData levelData = null;
    private Hero hero = null;
    private NodeList openQueue = new NodeList();
    private MapNode current = null;
    private MapNode closedList = null;
    private AnimatedSprite[] units = null;
    private AnimatedSprite[] enemies = null;
    int offsetY = 0;
    int offsetX = 2;
    int tileSize = 16;
    int enemyIndex;
    int hoverIndex = 0;
    int elapsed = 0;
    int stepCounter = 0;
    boolean checkDeath = false;
    boolean fightStarted = false;
    boolean moving = false;
    boolean checkPlacement = true;
    boolean isExtended = false;
    boolean skillEffectActive = false;
    boolean allPlaced = false;
    boolean leveledUp = false;
    boolean checkEnemyDeath = false;
    boolean hitAnimating = false;
    boolean activationCheck = false;
    boolean activationPending = false;
    int activationResult = 0;
    int activationsLeft;
    int cameraY2;
    int finishedEnemies;
    int[] path;
    int enemySteps;
    int movingEnemy;
    int unitSteps;
    int movingUnit;
    int skillFrame;
    int skillFrameIndex;
    int activeCrate;
    int[][] enemyStats;
    int layerSize;
    int bonusTotal;
    int ammo;
    int[][] unitStats;
    int selectedIndex;
    int[] costs;
    boolean paid;
    int frameIndex;
    int cursorX;
    int cursorY;
    int activeIndex;
    int actionFlag;
    boolean[] defeated;
    private String[] labels;
    private int[] frameDelays;
    int[] itemLevels;
    private int cameraX;
    private int cameraY;
    // tile occupancy: 0 free, 2 enemy, 3 hero unit
    static short[][] collisionMap3 = (short[][]) null;
    private int[][] bgTilesA;
    private int[][] heroAnims;
    private int[][] animIndexB;
    Game game;
    private int baseAttack;
    private int baseDefense;
    private int nextStateCode;
    int mode;
    int cameraScale;
    boolean selectionActive;
    private Image buffer;
    public int actionDelay;
    private int holdTime;
    private boolean busyA;
    private boolean busyB;
    private int frameCounter;
    int animX;
    int animFrames;

    public final void update() {
        long t1;
        long t2;

        if (Game.transitioning) {
            return;
        }

        if (activationCheck) {
            if (activationPending) {
                t1 = 0L;
                t2 = System.currentTimeMillis();
                if (GraphicsUtil.getTimeValue(1) == Assets.timeoutCode) {
                }
                if (System.currentTimeMillis() - t2 > 1000L) {
                }
                GameSettings.keyBytes[2]++;
                if (GameSettings.keyBytes[2] >= GameSettings.version) {
                    activationResult = 3;
                } else {
                    activationsLeft = GameSettings.version - GameSettings.keyBytes[2];
                    activationResult = 5;
                }
                activationPending = false;
            }
            return;
        }

        // The scale is 256 on stage 1 or while the first unit is within 144 pixels of the map
        // scroll, and 0 otherwise.
        if (game.stage == 1 || units[0].getY() - game.map.getScrollX() <= 144) {
            cameraScale = 256;
        } else {
            cameraScale = 0;
        }

        // Wrapping keeps the frame counter bounded so it cannot overflow.
        if (++frameCounter > 100000) {
            frameCounter = 0;
        }

        // actionDelay acts as the battle's state code. Each case sets the next state or returns,
        // and -1 idles.
        switch (actionDelay) {
            case 1:
                if (!units[activeIndex].stopped && !units[activeIndex].defeatedFlag) {
                    for (int i = 0; i < enemies.length; i++) {
                        // Pixel positions become tiles as (x + offsetX) / 16 and (y + 16) / 16.
                        // For example, x = 30 with offsetX = 2 gives column 2, and y = 16 gives
                        // row 2.
                        if (isInLineOfType(
                                (enemies[i].getX() + offsetX) / 16,
                                (enemies[i].getY() + 16) / 16,
                                (units[activeIndex].getX() + offsetX) / 16,
                                (units[activeIndex].getY() + 16) / 16,
                                layerSize + 1,
                                activeIndex)) {
                            actionFlag++;
                            // actionFlag counts the enemies in line during one sweep. A hit resets
                            // it to 0, so the next enemy in line also gets a roll. After a miss it
                            // stays at 1 or above, so no later enemy in this sweep is damaged or
                            // animated.
                            if (actionFlag == 1) {
                                // 15% chance to miss
                                int rnd = GraphicsUtil.randomInt(1, 100);
                                // Only rolls from 16 to 100 land a hit.
                                if (rnd > 15) {
                                    // Damage is clampedDifference of the hero's attack and the
                                    // enemy's defence in column 3. The same value goes into
                                    // tickCounter so the hit amount can be displayed.
                                    enemyStats[i][0] -= clampedDifference(hero.attack, enemyStats[i][3]);
                                    enemies[i].tickCounter = clampedDifference(hero.attack, enemyStats[i][3]);
                                    actionFlag = 0;
                                    enemies[i].playing = true;
                                    hitAnimating = true;
                                } else {
                                    hitAnimating = true;
                                    enemies[i].playing = true;
                                    enemies[i].tickCounter = 0;
                                }
                            }
                            // markRemoved runs for every enemy in line, whether or not it was hit.
                            markRemoved(i);
                        }
                    }
                }
                // State 32 plays out the hit animations and then moves on to the next hero unit.
                actionDelay = 32;
                return;

            case 2:
                for (int i = 0; i < units.length; i++) {
                    if (isInLineOfBlock(
                            (enemies[activeCrate].getX() + offsetX) / 16,
                            (enemies[activeCrate].getY() + 16) / 16,
                            (units[i].getX() + offsetX) / 16,
                            (units[i].getY() + 16) / 16,
                            enemyStats[activeCrate][6],
                            activeCrate)
                            && !defeated[activeCrate] && !enemies[activeCrate].enabled) {
                        actionFlag++;
                        if (actionFlag == 1) {
                            // 15% chance to miss
                            int r2 = GraphicsUtil.randomInt(1, 100);
                            if (r2 > 15) {
                                // A stopped unit takes half damage, rounded down by integer
                                // division. For example, 7 becomes 3.
                                if (!units[i].stopped) {
                                    // Whichever unit i is caught in line, the damage is always
                                    // applied to hero and the animation to units[0].
                                    hero.hp -= clampedDifference(enemyStats[activeCrate][2], hero.defense);
                                    units[0].tickCounter = clampedDifference(enemyStats[activeCrate][2], hero.defense);
                                } else {
                                    hero.hp -= clampedDifference(enemyStats[activeCrate][2], hero.defense) / 2;
                                    units[0].tickCounter = clampedDifference(enemyStats[activeCrate][2], hero.defense) / 2;
                                }
                                actionFlag = 0;
                            } else {
                                units[0].tickCounter = 0;
                            }
                        }
                        units[0].playing = true;
                        hitAnimating = true;
                    }
                }
                // Resetting after the loop means one miss blocks damage only for the rest of this
                // enemy's sweep.
                actionFlag = 0;
                actionDelay = 33;
                return;

            case 4:
                mode = 10;
                for (int i = 0; i < units.length; i++) {
                    if (!units[i].defeatedFlag && !units[i].stopped && !units[i].autoAnimate) {
                        switch (substep) {
                            case 0:
                                buffer = null;
                                // The skill image is loaded only while substep is 0. substep is
                                // incremented for every active unit on every frame, so the load
                                // happens at most once per move phase until substep is reset.
                                switch (itemLevels[0]) {
                                    case 0:
                                        buffer = GraphicsUtil.loadImage("/skill1/quan" + units[activeIndex].stepY + ".png");
                                        break;
                                    case 1:
                                        buffer = GraphicsUtil.loadImage("/skill2/dao" + units[activeIndex].stepY + ".png");
                                        break;
                                    case 2:
                                        buffer = GraphicsUtil.loadImage("/skill3/qiang" + units[activeIndex].stepY + ".png");
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        substep++;

                        // direction toward the next path cell: 1 down, 2 up, 3 right, 4 left
                        if (units[i].startX >= 0 && units[i].customSequences[units[i].startX][1] > (units[i].getY() + 16) / 16
                                && units[i].customSequences[units[i].startX][0] == (units[i].getX() + offsetX) / 16) {
                            units[i].boundsWidth = 1;
                        }
                        if (units[i].startX >= 0 && units[i].customSequences[units[i].startX][1] < (units[i].getY() + 16) / 16
                                && units[i].customSequences[units[i].startX][0] == (units[i].getX() + offsetX) / 16) {
                            units[i].boundsWidth = 2;
                        }
                        if (units[i].startX >= 0 && units[i].customSequences[units[i].startX][1] == (units[i].getY() + 16) / 16
                                && units[i].customSequences[units[i].startX][0] > (units[i].getX() + offsetX) / 16) {
                            units[i].boundsWidth = 3;
                        }
                        if (units[i].startX >= 0 && units[i].customSequences[units[i].startX][1] == (units[i].getY() + 16) / 16
                                && units[i].customSequences[units[i].startX][0] < (units[i].getX() + offsetX) / 16) {
                            units[i].boundsWidth = 4;
                        }

                        if (units[i].boundsWidth == 1) {
                            if (units[i].startY == 0) {
                                units[i].setSequence(heroAnims[1]);
                            }
                            units[i].startY++;
                            units[i].nextFrame();
                            units[i].repeatCount++;
                            if (!units[i].looped) {
                                // Before stepping, the unit claims its next path cell by writing 3
                                // into it and clears its current cell to 0. If the next cell is
                                // taken, it keeps its own cell marked 3 and tries again next
                                // frame. Because of this, two movers never claim the same free
                                // cell.
                                if (collisionMap3[units[i].customSequences[units[i].startX][1]][units[i].customSequences[units[i].startX][0]] == 0) {
                                    units[i].looped = true;
                                    units[i].paused = true;
                                    collisionMap3[units[i].customSequences[units[i].startX][1]][units[i].customSequences[units[i].startX][0]] = 3;
                                    collisionMap3[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 0;
                                } else {
                                    collisionMap3[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 3;
                                }
                            }
                            if (units[i].paused) {
                                moveHeroDown(i);
                                // The unit has arrived once its pixel position equals the target
                                // cell times 16. Hero paths are consumed from the last index down
                                // to 0. At index 0 the unit switches to sequence 4 and marks its
                                // final cell as occupied.
                                if (units[i].customSequences[units[i].startX][1] * 16 == units[i].getY() + 16) {
                                    if (units[i].startX - 1 >= 0) {
                                        units[i].looped = false;
                                        units[i].paused = false;
                                        units[i].startX--;
                                        units[i].startY = 0;
                                        units[i].boundsWidth = 0;
                                    } else {
                                        units[i].boundsWidth = 0;
                                        units[i].setSequenceIndex(4);
                                        collisionMap3[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 3;
                                    }
                                }
                            }
                        }

                        if (units[i].boundsWidth == 2) {
                            if (units[i].startY == 0) {
                                units[i].setSequence(heroAnims[0]);
                            }
                            units[i].startY++;
                            units[i].nextFrame();
                            units[i].repeatCount++;
                            if (!units[i].looped) {
                                if (collisionMap3[units[i].customSequences[units[i].startX][1]][units[i].customSequences[units[i].startX][0]] == 0) {
                                    units[i].looped = true;
                                    units[i].paused = true;
                                    collisionMap3[units[i].customSequences[units[i].startX][1]][units[i].customSequences[units[i].startX][0]] = 3;
                                    collisionMap3[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 0;
                                } else {
                                    collisionMap3[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 3;
                                }
                            }
                            if (units[i].paused) {
                                moveHeroUp(i);
                                if (units[i].customSequences[units[i].startX][1] * 16 == units[i].getY() + 16) {
                                    if (units[i].startX - 1 >= 0) {
                                        units[i].looped = false;
                                        units[i].paused = false;
                                        units[i].startX--;
                                        units[i].startY = 0;
                                        units[i].boundsWidth = 0;
                                    } else {
                                        units[i].boundsWidth = 0;
                                        units[i].setSequenceIndex(4);
                                        collisionMap3[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 3;
                                    }
                                }
                            }
                        }

                        if (units[i].boundsWidth == 3) {
                            if (units[i].startY == 0) {
                                units[i].setSequence(heroAnims[3]);
                            }
                            units[i].startY++;
                            units[i].nextFrame();
                            units[i].repeatCount++;
                            if (!units[i].looped) {
                                if (collisionMap3[units[i].customSequences[units[i].startX][1]][units[i].customSequences[units[i].startX][0]] == 0) {
                                    units[i].looped = true;
                                    units[i].paused = true;
                                    collisionMap3[units[i].customSequences[units[i].startX][1]][units[i].customSequences[units[i].startX][0]] = 3;
                                    collisionMap3[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 0;
                                } else {
                                    collisionMap3[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 3;
                                }
                            }
                            if (units[i].paused) {
                                moveHeroRight(i);
                                if (units[i].customSequences[units[i].startX][0] * 16 == units[i].getX() + offsetX) {
                                    if (units[i].startX - 1 >= 0) {
                                        units[i].looped = false;
                                        units[i].paused = false;
                                        units[i].startX--;
                                        units[i].startY = 0;
                                        units[i].boundsWidth = 0;
                                    } else {
                                        units[i].boundsWidth = 0;
                                        units[i].setSequenceIndex(4);
                                        collisionMap3[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 3;
                                    }
                                }
                            }
                        }

                        if (units[i].boundsWidth == 4) {
                            if (units[i].startY == 0) {
                                units[i].setSequence(heroAnims[2]);
                            }
                            units[i].startY++;
                            units[i].nextFrame();
                            units[i].repeatCount++;
                            nextStateCode = -1;
                            if (!units[i].looped) {
                                if (collisionMap3[units[i].customSequences[units[i].startX][1]][units[i].customSequences[units[i].startX][0]] == 0) {
                                    units[i].looped = true;
                                    units[i].paused = true;
                                    collisionMap3[units[i].customSequences[units[i].startX][1]][units[i].customSequences[units[i].startX][0]] = 3;
                                    collisionMap3[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 0;
                                } else {
                                    collisionMap3[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 3;
                                }
                            }
                            if (units[i].paused) {
                                moveHeroLeft(i);
                                if (units[i].customSequences[units[i].startX][0] * 16 == units[i].getX() + offsetX) {
                                    if (units[i].startX - 1 >= 0) {
                                        units[i].looped = false;
                                        units[i].paused = false;
                                        units[i].startX--;
                                        units[i].startY = 0;
                                        units[i].boundsWidth = 0;
                                    } else {
                                        units[i].boundsWidth = 0;
                                        units[i].setSequenceIndex(4);
                                        collisionMap3[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 3;
                                    }
                                }
                            }
                        }

                        // 16 / spriteDivisor is the number of frames per tile: 4 with a divisor of
                        // 4. Movement ends when the moving unit has stepped unitSteps * 4 frames.
                        if (checkPlacement && units[movingUnit].repeatCount == unitSteps * (16 / spriteDivisor)) {
                            actionDelay = 15;
                        }
                    }
                }

                // enemies walk their paths: 1 left, 2 right, 3 up, 4 down
                for (int i = 0; i < enemies.length; i++) {
                    if (!defeated[i] && !enemies[i].defeatedFlag) {
                        if (enemies[i].startX < enemies[i].keyFrames.length
                                && enemies[i].keyFrames[enemies[i].startX][0] == (enemies[i].getY() + 16) / 16
                                && enemies[i].keyFrames[enemies[i].startX][1] < (enemies[i].getX() + offsetX) / 16) {
                            enemies[i].boundsWidth = 1;
                        }
                        if (enemies[i].startX < enemies[i].keyFrames.length
                                && enemies[i].keyFrames[enemies[i].startX][0] == (enemies[i].getY() + 16) / 16
                                && enemies[i].keyFrames[enemies[i].startX][1] > (enemies[i].getX() + offsetX) / 16) {
                            enemies[i].boundsWidth = 2;
                        }
                        if (enemies[i].startX < enemies[i].keyFrames.length
                                && enemies[i].keyFrames[enemies[i].startX][0] < (enemies[i].getY() + 16) / 16
                                && enemies[i].keyFrames[enemies[i].startX][1] == (enemies[i].getX() + offsetX) / 16) {
                            enemies[i].boundsWidth = 3;
                        }
                        if (enemies[i].startX < enemies[i].keyFrames.length
                                && enemies[i].keyFrames[enemies[i].startX][0] > (enemies[i].getY() + 16) / 16
                                && enemies[i].keyFrames[enemies[i].startX][1] == (enemies[i].getX() + offsetX) / 16) {
                            enemies[i].boundsWidth = 4;
                        }

                        if (enemies[i].boundsWidth == 1) {
                            if (enemies[i].startY == 0) {
                                enemies[i].setSequence(animIndexB[2]);
                                enemies[i].loopCount = 1;
                            }
                            enemies[i].startY++;
                            enemies[i].nextFrame();
                            enemies[i].repeatCount++;
                            if (!enemies[i].looped) {
                                // Enemies use the same claim-then-step rule as heroes, writing 2
                                // into the cells they hold.
                                if (collisionMap3[enemies[i].keyFrames[enemies[i].startX][0]][enemies[i].keyFrames[enemies[i].startX][1]] == 0) {
                                    enemies[i].looped = true;
                                    enemies[i].paused = true;
                                    collisionMap3[enemies[i].keyFrames[enemies[i].startX][0]][enemies[i].keyFrames[enemies[i].startX][1]] = 2;
                                    collisionMap3[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 0;
                                } else {
                                    collisionMap3[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 2;
                                }
                            }
                            if (enemies[i].paused) {
                                moveEnemyLeft(i);
                                if (enemies[i].keyFrames[enemies[i].startX][1] * 16 == enemies[i].getX() + offsetX) {
                                    // Enemy paths run forward from startX up to keyFrames.length -
                                    // 1. Enemy entries are stored as [row, col], while hero
                                    // customSequences are stored as [col, row].
                                    if (enemies[i].startX + 1 < enemies[i].keyFrames.length) {
                                        enemies[i].looped = false;
                                        enemies[i].paused = false;
                                        enemies[i].startX++;
                                        enemies[i].startY = 0;
                                        enemies[i].boundsWidth = 0;
                                    } else {
                                        enemies[i].boundsWidth = 0;
                                        enemies[i].setSequenceIndex(4);
                                        collisionMap3[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 2;
                                    }
                                }
                            }
                        }

                        if (enemies[i].boundsWidth == 2) {
                            if (enemies[i].startY == 0) {
                                enemies[i].setSequence(animIndexB[3]);
                                enemies[i].loopCount = 2;
                            }
                            enemies[i].startY++;
                            enemies[i].nextFrame();
                            enemies[i].repeatCount++;
                            if (!enemies[i].looped) {
                                if (collisionMap3[enemies[i].keyFrames[enemies[i].startX][0]][enemies[i].keyFrames[enemies[i].startX][1]] == 0) {
                                    enemies[i].looped = true;
                                    enemies[i].paused = true;
                                    collisionMap3[enemies[i].keyFrames[enemies[i].startX][0]][enemies[i].keyFrames[enemies[i].startX][1]] = 2;
                                    collisionMap3[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 0;
                                } else {
                                    collisionMap3[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 2;
                                }
                            }
                            if (enemies[i].paused) {
                                moveEnemyRight(i);
                                if (enemies[i].keyFrames[enemies[i].startX][1] * 16 == enemies[i].getX() + offsetX) {
                                    if (enemies[i].startX + 1 < enemies[i].keyFrames.length) {
                                        enemies[i].paused = false;
                                        enemies[i].looped = false;
                                        enemies[i].startX++;
                                        enemies[i].startY = 0;
                                        enemies[i].boundsWidth = 0;
                                    } else {
                                        enemies[i].boundsWidth = 0;
                                        enemies[i].setSequenceIndex(4);
                                        collisionMap3[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 2;
                                    }
                                }
                            }
                        }

                        if (enemies[i].boundsWidth == 3) {
                            if (enemies[i].startY == 0) {
                                enemies[i].setSequence(animIndexB[0]);
                                enemies[i].loopCount = 3;
                            }
                            enemies[i].startY++;
                            enemies[i].nextFrame();
                            enemies[i].repeatCount++;
                            if (!enemies[i].looped) {
                                if (collisionMap3[enemies[i].keyFrames[enemies[i].startX][0]][enemies[i].keyFrames[enemies[i].startX][1]] == 0) {
                                    enemies[i].looped = true;
                                    enemies[i].paused = true;
                                    collisionMap3[enemies[i].keyFrames[enemies[i].startX][0]][enemies[i].keyFrames[enemies[i].startX][1]] = 2;
                                    collisionMap3[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 0;
                                } else {
                                    collisionMap3[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 2;
                                }
                            }
                            if (enemies[i].paused) {
                                moveEnemyUp(i);
                                if (enemies[i].keyFrames[enemies[i].startX][0] * 16 == enemies[i].getY() + 16) {
                                    if (enemies[i].startX + 1 < enemies[i].keyFrames.length) {
                                        enemies[i].paused = false;
                                        enemies[i].looped = false;
                                        enemies[i].startX++;
                                        enemies[i].startY = 0;
                                        enemies[i].boundsWidth = 0;
                                    } else {
                                        enemies[i].boundsWidth = 0;
                                        enemies[i].setSequenceIndex(4);
                                        collisionMap3[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 2;
                                    }
                                }
                            }
                        }

                        if (enemies[i].boundsWidth == 4) {
                            if (enemies[i].startY == 0) {
                                enemies[i].setSequence(animIndexB[1]);
                                enemies[i].loopCount = 0;
                            }
                            enemies[i].startY++;
                            enemies[i].nextFrame();
                            enemies[i].repeatCount++;
                            if (!enemies[i].looped) {
                                if (collisionMap3[enemies[i].keyFrames[enemies[i].startX][0]][enemies[i].keyFrames[enemies[i].startX][1]] == 0) {
                                    enemies[i].looped = true;
                                    enemies[i].paused = true;
                                    collisionMap3[enemies[i].keyFrames[enemies[i].startX][0]][enemies[i].keyFrames[enemies[i].startX][1]] = 2;
                                    collisionMap3[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 0;
                                } else {
                                    collisionMap3[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 2;
                                }
                            }
                            if (enemies[i].paused) {
                                moveEnemyDown(i);
                                if (enemies[i].keyFrames[enemies[i].startX][0] * 16 == enemies[i].getY() + 16) {
                                    if (enemies[i].startX + 1 < enemies[i].keyFrames.length) {
                                        enemies[i].paused = false;
                                        enemies[i].looped = false;
                                        enemies[i].startX++;
                                        enemies[i].startY = 0;
                                        enemies[i].boundsWidth = 0;
                                    } else {
                                        enemies[i].boundsWidth = 0;
                                        enemies[i].setSequenceIndex(4);
                                        collisionMap3[(enemies[i].getY() + 16) / 16][(enemies[i].getX() + offsetX) / 16] = 2;
                                    }
                                }
                            }
                        }
                    }
                }

                // The loop body does not depend on i, so the check gives the same result for every
                // unit.
                for (int i = 0; i < units.length; i++) {
                    if (!checkPlacement && enemies[movingEnemy].repeatCount == enemySteps * (16 / spriteDivisor)) {
                        actionDelay = 15;
                    }
                }
                // Once every enemy has finished its path, all units advance and the counter is
                // reset for the next phase.
                if (!checkPlacement && finishedEnemies == enemies.length) {
                    advanceAll();
                    finishedEnemies = 0;
                    return;
                }
                break;

            case 10:
                panToPlayer(enemyIndex);
                return;

            case 12:
                // paid records whether the selected entry's cost is 1. Both branches move to mode
                // 12 and idle with actionDelay -1.
                if (costs[frameIndex] == 1) {
                    paid = true;
                    mode = 12;
                    actionDelay = -1;
                    return;
                }
                paid = false;
                mode = 12;
                actionDelay = -1;
                return;

            case 14:
                useItem();
                return;

            case 15:
                advanceAll();
                return;

            case 16:
                // breadth-first expansion of the reachable cells up to the hero's move range
                while (closedList != null && closedList.cost != hero.moveRange) {
                    // The bounds keep the outermost row and column out of reach. A neighbour at x
                    // + 1 must be below width - 1, and one at x - 1 must be above 0.
                    if (closedList.x + 1 < collisionMap3[0].length - 1
                            && collisionMap3[closedList.y][closedList.x + 1] == 0
                            && isPositionFree(closedList.x + 1, closedList.y)) {
                        // Each new node records the node it was expanded from, so a path can be
                        // traced back from any reached cell. A cell can be appended more than
                        // once, because the only checks are the occupancy value and
                        // isPositionFree.
                        openQueue.append(new MapNode(closedList.x + 1, closedList.y, closedList.cost + 1));
                        current = (MapNode) openQueue.tail;
                        current.parent = closedList;
                    }
                    if (closedList.x - 1 > 0
                            && collisionMap3[closedList.y][closedList.x - 1] == 0
                            && isPositionFree(closedList.x - 1, closedList.y)) {
                        openQueue.append(new MapNode(closedList.x - 1, closedList.y, closedList.cost + 1));
                        current = (MapNode) openQueue.tail;
                        current.parent = closedList;
                    }
                    if (closedList.y + 1 < collisionMap3.length - 1
                            && collisionMap3[closedList.y + 1][closedList.x] == 0
                            && isPositionFree(closedList.x, closedList.y + 1)) {
                        openQueue.append(new MapNode(closedList.x, closedList.y + 1, closedList.cost + 1));
                        current = (MapNode) openQueue.tail;
                        current.parent = closedList;
                    }
                    if (closedList.y - 1 > 0
                            && collisionMap3[closedList.y - 1][closedList.x] == 0
                            && isPositionFree(closedList.x, closedList.y - 1)) {
                        openQueue.append(new MapNode(closedList.x, closedList.y - 1, closedList.cost + 1));
                        current = (MapNode) openQueue.tail;
                        current.parent = closedList;
                    }
                    closedList = (MapNode) closedList.next;
                }
                fightStarted = true;
                nextStateCode = 6;
                mode = 6;
                return;

            case 17:
                moveStep(activeIndex);
                if (cameraX == units[activeIndex].focusX && cameraY == units[activeIndex].focusY) {
                    switch (holdTime) {
                        case 0:
                            break;
                        case 1:
                            mode = 1;
                            isExtended = true;
                            animX = 0;
                            actionDelay = -1;
                            return;
                        case 2:
                            // count down the active buffs and drop the expired ones
                            if (labels.length > 0) {
                                for (int i = 0; i < units.length; i++) {
                                    if (units[i].hidden) {
                                        units[i].drawY++;
                                    }
                                    if (units[i].pending) {
                                        units[i].drawX++;
                                    }
                                    if (units[i].locked) {
                                        units[i].drawDepth++;
                                    }
                                    // Buff duration depends on the level table. Levels 0 and 1
                                    // expire when a counter reaches 3, and level 2 when it reaches
                                    // 5. Any other value skips expiry for that unit.
                                    switch (Assets.levelTable[itemLevels[0]][frameDelays[units[0].speed]]) {
                                        case 0:
                                        case 1:
                                            if (units[i].drawY == 3) {
                                                units[i].hidden = false;
                                                units[i].defenseBonus = 0;
                                                // With the bonus cleared, the rate goes back to the
                                                // base value: (r * 100 + 0) / 100 = r.
                                                hero.defenseRate = (hero.baseDefenseRate * 100 + units[i].defenseBonus) / 100;
                                                units[0].defenseBuffLevel = 0;
                                                hero.defense = baseDefense;
                                            }
                                            if (units[i].drawX == 3) {
                                                units[i].pending = false;
                                                units[i].attackBonus = 0;
                                                hero.attackRate = (hero.baseAttackRate * 100 + units[i].attackBonus) / 100;
                                                units[0].attackBuffLevel = 0;
                                                hero.attack = baseAttack;
                                            }
                                            // The break is reached only when the move buff
                                            // (drawDepth) expires. It then unlocks the unit and
                                            // restores the base move range. continue skips that
                                            // step.
                                            if (units[i].drawDepth == 3) {
                                                break;
                                            }
                                            continue;
                                        case 2:
                                            if (units[i].drawY == 5) {
                                                units[i].hidden = false;
                                                units[i].defenseBonus = 0;
                                                hero.defenseRate = (hero.baseDefenseRate * 100 + units[i].defenseBonus) / 100;
                                                units[0].defenseBuffLevel = 0;
                                                hero.defense = baseDefense;
                                            }
                                            if (units[i].drawX == 5) {
                                                units[i].pending = false;
                                                units[i].attackBonus = 0;
                                                hero.attackRate = (hero.baseAttackRate * 100 + units[i].attackBonus) / 100;
                                                units[0].attackBuffLevel = 0;
                                                hero.attack = baseAttack;
                                            }
                                            if (units[i].drawDepth == 5) {
                                                break;
                                            }
                                            continue;
                                        default:
                                            continue;
                                    }
                                    units[i].locked = false;
                                    hero.moveRange = hero.baseMoveRange;
                                }
                                frameIndex = 0;
                            }
                            // Start of round: every enemy and unit is cleared to act again.
                            for (int i = 0; i < enemies.length; i++) {
                                enemies[i].defeatedFlag = false;
                                enemies[i].acted = false;
                            }
                            for (int i = 0; i < units.length; i++) {
                                units[i].stopped = false;
                                units[i].defeatedFlag = false;
                            }
                            selectionActive = false;
                            fightStarted = false;
                            actionFlag = 0;
                            activeCrate = 0;
                            hoverIndex = 0;
                            elapsed = 0;
                            substep = 0;
                            buffer = null;
                            // falls through
                        case 3:
                            break;
                        default:
                            return;
                    }
                    resetLevel();
                    return;
                }
                break;

            case 19:
                resetLevel();
                return;

            case 20:
                resetPlanning();
                return;

            case 21:
                if (frameCounter >= 5) {
                    animX += 16;
                    animFrames++;
                    // The effect strip wraps back to 0 after passing the level's width in tiles
                    // times 16 pixels.
                    if (animX > levelData.widths[frameDelays[units[0].speed]] * 16) {
                        animX = 0;
                    }
                    // After 13 advances, control passes to state 14, which uses the item.
                    if (animFrames > 12) {
                        actionDelay = 14;
                        mode = -1;
                        return;
                    }
                }
                break;

            case 22:
                panToBox(activeCrate);
                if (cameraX == enemies[activeCrate].focusX && cameraY == enemies[activeCrate].focusY) {
                    switch (holdTime) {
                        case 0:
                            mode = 2;
                            actionDelay = 34;
                            break;
                        case 1:
                            animX = 0;
                            mode = 24;
                            actionDelay = 25;
                            break;
                        default:
                            return;
                    }
                    return;
                }
                break;

            case 24:
                performAttack();
                return;

            case 25:
                animX += 16;
                if (animX > 160) {
                    actionDelay = 24;
                    mode = -1;
                    return;
                }
                break;

            case 26:
                cameraY2++;
                if (cameraY2 == 5) {
                    Combat.scores[0][1] += bonusTotal;
                    hero.exp += ammo;
                    // The level-up threshold is level³ × 10 + 50 × level + 10. For level 2 this is
                    // 80 + 100 + 10 = 190.
                    if (hero.exp >= hero.level * hero.level * hero.level * 10 + 50 * hero.level + 10) {
                        leveledUp = true;
                        hero.level++;
                        hero.reset();
                    }
                }
                // After a level-up the screen is held for 30 ticks instead of 20 before leaving.
                if (cameraY2 > 30 && leveledUp) {
                    allPlaced = false;
                    game.state = 0;
                    Game.transitioning = true;
                    Game.levelFinished = true;
                    for (int i = 0; i < units.length; i++) {
                        // Clearing hero occupancy keeps stale 3 marks out of the next map.
                        collisionMap3[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 0;
                    }
                    break;
                }
                if (cameraY2 > 20 && !leveledUp) {
                    allPlaced = false;
                    game.state = 0;
                    Game.transitioning = true;
                    Game.levelFinished = true;
                    for (int i = 0; i < units.length; i++) {
                        collisionMap3[(units[i].getY() + 16) / 16][(units[i].getX() + offsetX) / 16] = 0;
                    }
                }
                break;

            case 27:
                // This guard stops skillFrameIndex from reading past the end of the frame list.
                if (skillFrameIndex < bgTilesA[units[0].frameIndex].length) {
                    skillFrame = bgTilesA[units[0].frameIndex][skillFrameIndex];
                    skillFrameIndex++;
                }
                // The last frame is held while hoverIndex slides in 16-pixel steps. Once
                // hoverIndex passes 112, state 1 resolves the attack and hoverIndex restarts at
                // -16.
                if (skillFrameIndex == bgTilesA[units[0].frameIndex].length) {
                    skillEffectActive = true;
                    skillFrame = bgTilesA[units[0].frameIndex][skillFrameIndex - 1];
                    hoverIndex += 16;
                    if (hoverIndex > 112) {
                        skillEffectActive = false;
                        isExtended = false;
                        mode = -1;
                        actionDelay = 1;
                        // Restarting at -16 places the next slide one step before 0.
                        hoverIndex = -16;
                        skillFrame = 0;
                        skillFrameIndex = 0;
                        return;
                    }
                }
                break;

            case 28:
                elapsed++;
                if (elapsed >= 3) {
                    elapsed = 0;
                    units[0].highlighted = false;
                    pendingAction = false;
                    chooseActions();
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i].defeatedFlag) {
                            activeCrate = i;
                            actionDelay = 22;
                            // The camera pans to the first flagged enemy before anything else
                            // happens.
                            nextStateCode = -1;
                            mode = -1;
                            holdTime = 1;
                            return;
                        }
                    }
                    for (int i = 0; i < units.length; i++) {
                        if (!units[i].autoAnimate) {
                            enemyIndex = i;
                            actionDelay = 10;
                            return;
                        }
                    }
                }
                break;

            case 29:
                cameraY2++;
                // When busyB is set, the level ends after 10 ticks and hero HP is set to 20.
                // Otherwise the game resets and screen 3 is shown after 20 ticks.
                if (cameraY2 > 10 && busyB) {
                    Game.transitioning = true;
                    Game.levelFinished = true;
                    allPlaced = false;
                    game.state = 0;
                    hero.hp = 20;
                    return;
                }
                if (cameraY2 > 20) {
                    game.reset();
                    Game.resetCounter = 0;
                    game.screens.show(3);
                    allPlaced = false;
                    game.state = 0;
                }
                break;

            case 30:
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].playing) {
                        enemies[i].tickLimit++;
                    }
                    // A hit animation lasts 5 ticks, after which the death check is flagged.
                    if (enemies[i].tickLimit >= 5) {
                        hitAnimating = false;
                        enemies[i].tickLimit = 0;
                        enemies[i].playing = false;
                        enemies[i].tickCounter = 0;
                        checkEnemyDeath = true;
                    }
                }
                updateCompletion();
                if (!allPlaced && !hitAnimating) {
                    advanceTurn();
                    return;
                }
                break;

            case 31:
                if (units[0].playing) {
                    units[0].tickLimit++;
                    if (units[0].tickLimit >= 5) {
                        hitAnimating = false;
                        units[0].tickLimit = 0;
                        units[0].playing = false;
                        checkDeath = true;
                    }
                }
                updateCompletion();
                if (!busyA && !hitAnimating) {
                    selectNextTarget();
                    return;
                }
                break;

            case 32:
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].playing) {
                        enemies[i].tickLimit++;
                    }
                    if (enemies[i].tickLimit >= 5) {
                        hitAnimating = false;
                        enemies[i].tickLimit = 0;
                        enemies[i].playing = false;
                        enemies[i].tickCounter = 0;
                        checkEnemyDeath = true;
                    }
                }
                updateCompletion();
                if (!allPlaced && !hitAnimating) {
                    actionFlag = 0;
                    activeCrate = 0;
                    isExtended = false;
                    if (activeIndex < units.length) {
                        activeIndex++;
                        if (activeIndex < units.length) {
                            // This searches for the next unit that can still act. activeIndex is
                            // bumped together with next, so if no unit qualifies it ends at
                            // units.length.
                            for (int next = activeIndex; next < units.length; next++) {
                                if (!units[next].autoAnimate && !units[next].stopped && !units[next].defeatedFlag) {
                                    activeIndex = next;
                                    break;
                                }
                                activeIndex++;
                            }
                            actionDelay = 17;
                            holdTime = 1;
                            mode = -1;
                            nextStateCode = -1;
                        }
                    }
                    if (activeIndex == units.length) {
                        activeIndex = 0;
                        // This counts only the unbroken run of leading enemies that cannot act. It
                        // stops at the first one that can.
                        for (int i = 0; i < enemies.length && (defeated[i] || enemies[i].enabled || enemies[i].defeatedFlag); i++) {
                            activeCrate++;
                        }
                        // If no enemy can act, the round ends through state 17 with holdTime 2.
                        if (activeCrate == enemies.length) {
                            activeIndex = 0;
                            holdTime = 2;
                            actionDelay = 17;
                            mode = -1;
                            return;
                        }
                        actionDelay = 22;
                        nextStateCode = -1;
                        mode = -1;
                        holdTime = 0;
                        return;
                    }
                }
                break;

            case 33:
                if (units[0].playing) {
                    units[0].tickLimit++;
                    if (units[0].tickLimit >= 5) {
                        hitAnimating = false;
                        units[0].tickLimit = 0;
                        units[0].playing = false;
                        units[0].tickCounter = 0;
                        checkDeath = true;
                    }
                }
                updateCompletion();
                // This moves to the next enemy that is not defeated, enabled or flagged. If none
                // remain, activeCrate ends at enemies.length.
                if (activeCrate < enemies.length && !hitAnimating && !busyA) {
                    activeCrate++;
                    if (activeCrate < enemies.length) {
                        for (int i = activeCrate; i < enemies.length; i++) {
                            if (!defeated[i] && !enemies[i].enabled && !enemies[i].defeatedFlag) {
                                activeCrate = i;
                                break;
                            }
                            activeCrate++;
                        }
                        actionDelay = 22;
                        mode = -1;
                        nextStateCode = -1;
                        holdTime = 0;
                    }
                }
                // After every enemy has acted, the camera returns to the first non-auto unit to
                // close the round.
                if (activeCrate == enemies.length && !hitAnimating && !busyA) {
                    for (int i = 0; i < units.length; i++) {
                        if (!units[i].autoAnimate) {
                            activeIndex = i;
                            holdTime = 2;
                            actionDelay = 17;
                            mode = -1;
                            return;
                        }
                    }
                }
                break;

            case 34:
                hoverIndex += 16;
                // The slide runs from -16 to past 112 in 16-pixel steps, then state 2 resolves the
                // enemy attack.
                if (hoverIndex > 112) {
                    hoverIndex = -16;
                    actionDelay = 2;
                    return;
                }
                break;

            default:
                break;
        }
    }
}
