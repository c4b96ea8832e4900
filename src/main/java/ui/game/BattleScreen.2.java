package ui.game;

import control.GameSettings;
import control.rms.RecordStoreAccess;
import elements.AnimatedSprite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tools.Assets;
import tools.GraphicsUtil;
import tools.KeyMap;

/**
 * Turn-based battle screen: places units and enemies on a 16-pixel grid, loads battle art and
 * drives the per-state key handling for moving, defending, using skills and the death prompt.
 */
public final class BattleScreen {
   public Graphics graphics = null;
   private int savedDirection;
   private boolean busy = false;
   private LevelData eventHandler = null;
   private Hero player = null;
   private NodeList openQueue = new NodeList();
   private MapNode headerPanel = null;
   private MapNode closedList = null;
   private MapNode currentNode2 = null;
   private MapNode cursorNode = null;
   private AnimatedSprite[] units = null;
   private AnimatedSprite[] enemies = null;
   int menuOffset = 0;
   int offsetX = 2;
   int offsetY = 16;
   int actorIndex;
   int hoverIndex = 0;
   int elapsed = 0;
   int killCount = 0;
   boolean checkDeath = false;
   boolean fightStarted = false;
   boolean moving = false;
   boolean attacking = false;
   boolean cheatMode = false;
   boolean allPlaced = false;
   boolean bossSpawned = false;
   boolean checkPlacement = false;
   boolean attacking2 = false;
   boolean dying = false;
   boolean bonusPending = false;
   int activateState = 0;
   int[] path;
   int enemyCount;
   int countdown;
   int[] itemQueue;
   int hits;
   int deathCount;
   int activeCrate;
   int[][] enemyStats;
   int layerSize;
   int[][] unitStats;
   int arrived;
   int[] costs;
   int[][] grid;
   boolean skillApplied;
   int[][] collisionMap;
   int[][] diagOffsets;
   int[][] itemMap;
   int[] cellsOne;
   int[] cellsTwo;
   int[] cellsThree;
   int frameIndex;
   int animating;
   int jumpHeight;
   int gravity;
   int activeIndex;
   boolean[] defeated;
   public int cursorPos;
   private String[] labels;
   private int[] frameDelays;
   int[] itemLevels;
   int cursorX;
   int cursorY;
   int[] cooldowns;
   int[] enemyFrame;
   private int cameraX;
   private int cameraY;
   // Occupancy grid: 0 = free, 2 = enemy, 3 = player unit
   static short[][] collisionMap3 = (short[][])null;
   private int[][] bgTilesA;
   private int[][] heroAnims;
   private int[][] animIndexB;
   Game game;
   int spawnRow;
   int spawnCol;
   private static Image[] images = null;
   private int nextStateCode;
   int mode;
   int armor;
   int animTimer;
   int jumpTimer;
   int decayRate;
   int attackOffset;
   boolean isExtended;
   private static Image digitsImage = null;
   private static Image barImage = null;
   private static Image coinImage = null;
   private Image backBuffer;
   public int actionDelay;
   private int holdTime;
   private int frameCounter;
   int scrollMargin;
   int animX;
   int animFrames;

   private void initUnits() {
      // One to three enemies; every per-enemy array below is sized from this count and must stay
      // in step with it.
      this.enemies = new AnimatedSprite[GraphicsUtil.randomInt(1, 3)];
      this.cooldowns = new int[this.enemies.length];
      this.enemyFrame = new int[this.enemies.length];
      // Enemy stats reuse the column count of the player unit stats, so unitStats must already
      // hold at least one row with eight or more columns.
      this.enemyStats = new int[this.enemies.length][this.unitStats[0].length];
      this.defeated = new boolean[this.enemies.length];

      for(int i = 0; i < this.enemies.length; ++i) {
         int type = GraphicsUtil.randomInt(0, 1);
         // Enemy HP grows with hero level: level 3 gives 3 * 62 + 40 = 226, and the second column
         // starts equal to it.
         this.enemyStats[i][0] = this.player.level * 62 + 40;
         this.enemyStats[i][1] = this.enemyStats[i][0];
         // The random type of 0 or 1 adds one level to this stat and two to column 6, so type 1
         // enemies are stronger.
         this.enemyStats[i][2] = (this.player.level + type) * 30;
         this.enemyStats[i][3] = 0;
         this.enemyStats[i][4] = 10;
         this.enemyStats[i][5] = 4;
         this.enemyStats[i][6] = 4 + 2 * type;
         this.enemyStats[i][7] = 0;
      }

      for(int stat = 0; stat < this.enemies.length; ++stat) {
         this.enemies[stat] = new AnimatedSprite(images[5], 20, 32);
         this.enemies[stat].setSequence(this.animIndexB[1]);
         this.enemies[stat].setSequenceIndex(4);
      }

      // Units are placed before enemies so enemy spawns see the cells already marked 3 and avoid
      // them.
      for(int stat = 0; stat < this.units.length; ++stat) {
         // findSpawn only picks cells whose four neighbours are free, so each placed unit keeps
         // space around it.
         this.findSpawn();
         this.cursorX = this.spawnCol * 16;
         this.cursorY = this.spawnRow * 16;
         // Sprites are offset left by offsetX and up by 16 so their feet sit on the chosen cell;
         // every grid lookup later adds these offsets back.
         this.units[stat].setPosition(this.spawnCol * 16 - this.offsetX, this.spawnRow * 16 - 16);
         this.units[stat].setSequence(this.heroAnims[1]);
         this.units[stat].setSequenceIndex(4);
         // The unit is drawn 16 pixels above its cell, so 16 is added back to Y before dividing;
         // with spawnRow 5 the sprite Y is 64 and (64 + 16) / 16 gives row 5 again.
         this.collisionMap3[(this.units[stat].getY() + 16) / 16][(this.units[stat].getX() + this.offsetX) / 16] = 3;
         this.clampPlayerCamera(stat);
      }

      // The map is centred on the first unit's cell plus one in each axis, and the camera copies
      // the values the first unit holds afterwards.
      this.game.map.centerOn((this.units[0].getX() + this.offsetX) / 16 + 1, (this.units[0].getY() + 16) / 16 + 1);
      this.cameraX = this.units[0].frameStep;
      this.cameraY = this.units[0].frameDelay;

      for(int i = 0; i < this.enemies.length; ++i) {
         this.findSpawn();
         this.enemies[i].setPosition(this.spawnCol * 16 - this.offsetX, this.spawnRow * 16 - 16);
         // Marking the cell 2 right after placing each enemy stops the next findSpawn call from
         // reusing it.
         this.collisionMap3[(this.enemies[i].getY() + 16) / 16][(this.enemies[i].getX() + this.offsetX) / 16] = 2;
         this.clampBoxCamera(i);
      }

   }

   /**
    * Switches the active layer: loads its LevelData and points grid and costs at the matching
    * prebuilt table.
    */
   private void initLayer(int layerIndex) {
      this.grid = null;
      this.costs = null;
      this.eventHandler = null;
      this.eventHandler = new LevelData(layerIndex);
      this.bgTilesA = this.eventHandler.tiles;
      switch(layerIndex) {
      case 0:
         this.grid = new int[6][40];
         // The freshly allocated array is replaced at once, so grid ends up sharing the
         // collisionMap table, not a copy of it.
         this.grid = this.collisionMap;
         this.costs = new int[this.cellsOne.length];
         this.costs = this.cellsOne;
         // layerSize is 2, 4 or 6 by layer; any other index leaves grid and costs null.
         this.layerSize = 2;
         break;
      case 1:
         this.grid = new int[6][64];
         this.grid = this.diagOffsets;
         this.costs = new int[this.cellsTwo.length];
         this.costs = this.cellsTwo;
         this.layerSize = 4;
         break;
      case 2:
         this.grid = new int[6][40];
         this.grid = this.itemMap;
         this.costs = new int[this.cellsThree.length];
         this.costs = this.cellsThree;
         this.layerSize = 6;
      }

   }

   // Picks a random inner cell whose own cell and four neighbours are free
   private void findSpawn() {
      // Loops until a fit is found; if no inner cell has itself and all four neighbours free, this
      // never returns.
      do {
         // Rows and columns run from 1 to length minus 2 so the neighbour checks never leave the
         // array.
         this.spawnRow = GraphicsUtil.randomInt(1, collisionMap3.length - 2);
         this.spawnCol = GraphicsUtil.randomInt(1, collisionMap3[0].length - 2);
      } while(collisionMap3[this.spawnRow][this.spawnCol] != 0 || collisionMap3[this.spawnRow - 1][this.spawnCol] != 0 || collisionMap3[this.spawnRow + 1][this.spawnCol] != 0 || collisionMap3[this.spawnRow][this.spawnCol + 1] != 0 || collisionMap3[this.spawnRow][this.spawnCol - 1] != 0);

   }

   /**
    * Slot 5 holds the enemy sheet, chosen by level and, on some levels, play count or a special
    * enemy flag; the other slots are fixed.
    */
   public static void loadImages() {
      images = null;
      images = new Image[19];
      switch(GameSettings.levelIndex) {
      case 3:
         images[5] = GraphicsUtil.loadImage("/guai/SuzerainWithSword.png");
         break;
      case 10:
         images[5] = GraphicsUtil.loadImage("/guai/BossWithSword.png");
         break;
      case 15:
         // On level 15, play counts other than 1 and 3 leave slot 5 empty, and the enemy sprites
         // built from images[5] would get no sheet.
         if (GameSettings.playCount == 1) {
            images[5] = GraphicsUtil.loadImage("/guai/SuzerainWithSword.png");
            images[16] = GraphicsUtil.loadImage("/guai/BiggerKing.png");
         } else if (GameSettings.playCount == 3) {
            images[5] = GraphicsUtil.loadImage("/guai/BossWithSpear_1.png");
         }
         break;
      case 16:
         if (Game.specialEnemy) {
            images[5] = GraphicsUtil.loadImage("/guai/SuzerainWithSword.png");
         } else {
            images[5] = GraphicsUtil.loadImage("/aa/guai1.png");
         }
         break;
      case 21:
         images[5] = GraphicsUtil.loadImage("/guai/BossWithSpear_1.png");
         break;
      default:
         images[5] = GraphicsUtil.loadImage("/aa/guai1.png");
      }

      images[0] = GraphicsUtil.loadImage("/aa/a2.png");
      images[1] = GraphicsUtil.loadImage("/zhandou1/shangxia.png");
      images[2] = GraphicsUtil.loadImage("/u/2.png");
      images[3] = GraphicsUtil.loadImage("/u/3.png");
      images[4] = GraphicsUtil.loadImage("/u/6.png");
      images[6] = GraphicsUtil.loadImage("/zhandou1/zhizhen.png");
      images[7] = GraphicsUtil.loadImage("/u/7.png");
      images[8] = GraphicsUtil.loadImage("/aa/lan.png");
      images[9] = GraphicsUtil.loadImage("/aa/a1.png");
      images[10] = GraphicsUtil.loadImage("/zhandou1/touxiang.png");
   }

   /**
    * Fills the slots loadImages leaves empty, so loadImages must run first to create the array.
    */
   public static void loadMoreImages() {
      images[11] = GraphicsUtil.loadImage("/aa/hero3.png");
      images[12] = GraphicsUtil.loadImage("/zhandou1/zi.png");
      images[13] = GraphicsUtil.loadImage("/aa/hou.png");
      images[14] = GraphicsUtil.loadImage("/u/21.png");
      images[15] = GraphicsUtil.loadImage("/shangdian1/huo.png");
      images[17] = GraphicsUtil.loadImage("/u/12.png");
      images[18] = GraphicsUtil.loadImage("/u/9.png");
      digitsImage = GraphicsUtil.loadImage("/zhandou1/shuzi.png");
      barImage = GraphicsUtil.loadImage("/zhandou1/xuekuang.png");
      coinImage = GraphicsUtil.loadImage("/shangdian1/yuanpan.png");
   }

   public final void handleKey(int keyCode) {
      // All input is ignored while the game is paused or while attacking2 is set.
      if (!Game.paused && !this.attacking2) {
         switch(this.nextStateCode) {
         case 1:
            switch(keyCode) {
            // Both the soft select code and the keypad 5 confirm; likewise each direction has a
            // negative key code and a keypad digit.
            case -5:
            case 53:
               // The skill is confirmed only after at least five frames, so one held key cannot
               // both open and fire it.
               if (this.frameCounter >= 5) {
                  this.animX = 0;
                  this.animFrames = 0;
                  this.mode = 18;
                  this.actionDelay = 21;
                  this.nextStateCode = -1;
               }
               break;
            case -4:
            case 54:
               this.units[this.activeIndex].stepX = 0;
               this.units[this.activeIndex].setSequence(this.heroAnims[3]);
               this.units[this.activeIndex].setSequenceIndex(4);
               this.arrived = 3;
               break;
            case -3:
            case 52:
               this.units[this.activeIndex].stepX = 1;
               this.units[this.activeIndex].setSequence(this.heroAnims[2]);
               this.units[this.activeIndex].setSequenceIndex(4);
               this.arrived = 2;
               break;
            case -2:
            case 56:
               this.units[this.activeIndex].stepX = 2;
               this.units[this.activeIndex].setSequence(this.heroAnims[1]);
               this.units[this.activeIndex].setSequenceIndex(4);
               this.arrived = 1;
               break;
            case -1:
            case 50:
               this.units[this.activeIndex].stepX = 3;
               this.units[this.activeIndex].setSequence(this.heroAnims[0]);
               this.units[this.activeIndex].setSequenceIndex(4);
               this.arrived = 0;
               break;
            case -7:
               this.units[0].stepX = this.savedDirection;
               this.resetLevel();
               this.moving = false;
               this.units[this.activeIndex].reversed = false;
            }
            break;
         case 3:
            // The action menu normalises keys first, so remapped keys also move the cursor.
            switch(KeyMap.normalizeKey(keyCode)) {
            case -5:
            case 53:
               switch(this.cursorPos) {
               case 0:
                  this.moving = true;
                  // The unit's cell is freed before the search starts so its own start cell counts
                  // as free.
                  this.collisionMap3[(this.units[this.activeIndex].getY() + this.offsetY) / 16][(this.units[this.activeIndex].getX() + this.offsetX) / 16] = 0;
                  this.jumpHeight = (this.units[this.activeIndex].getX() + this.offsetX) / 16;
                  this.gravity = (this.units[this.activeIndex].getY() + this.offsetY) / 16;
                  // The search starts from the unit's own cell at cost 0; headerPanel keeps the
                  // list head so it can be walked again when the move is confirmed.
                  this.openQueue.add(new MapNode(this.jumpHeight, this.gravity, 0));
                  this.headerPanel = (MapNode)this.openQueue.head;
                  this.closedList = this.headerPanel;
                  this.actionDelay = 16;
                  this.nextStateCode = -1;
                  // jumpTimer and decayRate become the target cursor's pixel position, starting on
                  // the unit.
                  this.jumpTimer = this.units[this.activeIndex].getX();
                  this.decayRate = this.units[this.activeIndex].getY();
                  break;
               case 1:
                  this.busy = this.beginDefend();
                  break;
               case 2:
                  // The skill list only opens when there is at least one label.
                  if (this.labels.length > 0) {
                     this.nextStateCode = 11;
                     this.isExtended = true;
                  }
               }
               break;
            case -4:
            case -2:
            case 54:
            case 56:
               // The cursor wraps over the three entries 0 to 2 both ways.
               this.cursorPos = ++this.cursorPos > 2 ? 0 : this.cursorPos;
               break;
            case -3:
            case -1:
            case 50:
            case 52:
               this.cursorPos = --this.cursorPos < 0 ? 2 : this.cursorPos;
            }
            break;
         case 6:
            switch(keyCode) {
            case -5:
            case 53:
               this.cursorNode = this.headerPanel;
               this.units[this.activeIndex].customSequences = (int[][])null;
               this.units[this.activeIndex].minFrame = 0;

               while(this.cursorNode != null) {
                  // Finds the visited node under the target cursor; if none matches, currentNode2
                  // stays as it was and no move starts.
                  if ((this.decayRate + 16) / 16 == this.cursorNode.row && (this.jumpTimer + this.offsetX) / 16 == this.cursorNode.col) {
                     this.currentNode2 = this.cursorNode;
                     this.units[this.activeIndex].maxFrame = (this.jumpTimer + this.offsetX) / 16;
                     this.units[this.activeIndex].frameOffset = (this.decayRate + this.offsetY) / 16;
                     break;
                  }

                  this.cursorNode = (MapNode)this.cursorNode.next;
               }

               if (this.currentNode2 != null) {
                  // Count the steps back to the start node, then record them as the path
                  while(this.currentNode2.parent != null) {
                     this.units[this.activeIndex].minFrame++;
                     this.currentNode2 = (MapNode)this.currentNode2.parent;
                  }

                  this.units[this.activeIndex].customSequences = new int[this.units[this.activeIndex].minFrame][2];
                  this.units[this.activeIndex].minFrame = 0;

                  // Steps are stored from the target back toward the start, so startX begins at
                  // the last entry and the walk plays the path in order.
                  for(this.currentNode2 = this.cursorNode; this.currentNode2.parent != null; this.currentNode2 = (MapNode)this.currentNode2.parent) {
                     this.units[this.activeIndex].customSequences[this.units[this.activeIndex].minFrame][0] = this.currentNode2.col;
                     this.units[this.activeIndex].customSequences[this.units[this.activeIndex].minFrame][1] = this.currentNode2.row;
                     this.units[this.activeIndex].minFrame++;
                  }

                  this.nextStateCode = 8;
                  this.savedDirection = this.units[0].stepX;
                  this.mode = 5;
                  this.actionDelay = -1;
                  this.units[this.activeIndex].startX = this.units[this.activeIndex].customSequences.length - 1;
                  this.units[this.activeIndex].startY = 0;
               }
               break;
            case -4:
            case 54:
               if (this.canMoveRight()) {
                  this.jumpTimer += 16;
                  // The camera scrolls only while the cursor is away from the map edges: more than
                  // 112 plus the margin from the left and within 128 plus the margin of the right.
                  if (this.jumpTimer + this.offsetX > 112 + this.scrollMargin && this.jumpTimer + this.offsetX <= this.collisionMap3[0].length * 16 - 128 - this.scrollMargin) {
                     this.game.map.scroll(16, 0, 0, this.graphics);
                     this.cameraX += 16;
                  }
               }
               break;
            case -3:
            case 52:
               if (this.canMoveLeft()) {
                  this.jumpTimer -= 16;
                  if (this.jumpTimer + this.offsetX >= 112 + this.scrollMargin && this.jumpTimer + this.offsetX < this.collisionMap3[0].length * 16 - 128 - this.scrollMargin) {
                     this.game.map.scroll(-16, 0, 0, this.graphics);
                     this.cameraX -= 16;
                  }
               }
               break;
            case -2:
            case 56:
               if (this.canMoveDown()) {
                  this.decayRate += 16;
                  // Vertically the band is 160 pixels plus the margin at both top and bottom.
                  if (this.decayRate + this.offsetY > 160 + this.scrollMargin && this.decayRate + this.offsetY <= this.collisionMap3.length * 16 - 160 - this.scrollMargin) {
                     this.cameraY += 16;
                     this.game.map.scroll(0, 16, 0, this.graphics);
                  }
               }
               break;
            case -1:
            case 50:
               if (this.canMoveUp()) {
                  this.decayRate -= 16;
                  if (this.decayRate + this.offsetY >= 160 + this.scrollMargin && this.decayRate + this.offsetY < this.collisionMap3.length * 16 - 160 - this.scrollMargin) {
                     this.cameraY -= 16;
                     this.game.map.scroll(0, -16, 0, this.graphics);
                  }
               }
               break;
            case -7:
               this.openQueue.clear();
               this.moving = false;
               this.units[this.activeIndex].reversed = false;
               this.actionDelay = 17;
               this.holdTime = 0;
               this.moving = false;
               this.mode = -1;
               this.nextStateCode = -1;
            }
            break;
         case 8:
            switch(keyCode) {
            case -7:
               this.units[0].stepX = this.savedDirection;
               this.units[this.activeIndex].reversed = false;
               this.actionDelay = 17;
               this.holdTime = 0;
               this.moving = false;
               this.mode = -1;
               this.nextStateCode = -1;
               break;
            case -5:
            case 53:
               this.openQueue.clear();
               if (this.activeIndex < this.units.length) {
                  // Confirming places the unit at the cursor and marks the cell 3, then moves on
                  // to the next unit that is not auto-animated.
                  this.units[this.activeIndex].setPosition(this.cursorX - this.offsetX, this.cursorY - 16);
                  this.collisionMap3[(this.units[this.activeIndex].getY() + 16) / 16][(this.units[this.activeIndex].getX() + this.offsetX) / 16] = 3;
                  ++this.activeIndex;
                  for(int next = this.activeIndex; next < this.units.length; ++next) {
                     if (!this.units[next].autoAnimate) {
                        this.activeIndex = next;
                        break;
                     }

                     ++this.activeIndex;
                  }

                  if (this.activeIndex < this.units.length) {
                     this.actionDelay = 17;
                     this.holdTime = 0;
                     this.moving = false;
                     this.mode = -1;
                     this.nextStateCode = -1;
                  }
               }

               // Once every unit has acted, enemies take their turn; a reversed enemy is handled
               // first, and the method returns before any unit is chosen to act.
               if (this.activeIndex == this.units.length) {
                  this.moving = false;
                  this.nextStateCode = -1;
                  this.activeIndex = 0;
                  this.mode = -1;
                  this.chooseActions();

                  for(int enemy = 0; enemy < this.enemies.length; ++enemy) {
                     if (this.enemies[enemy].reversed) {
                        this.activeCrate = enemy;
                        this.actionDelay = 22;
                        this.holdTime = 1;
                        this.nextStateCode = -1;
                        this.mode = -1;
                        return;
                     }
                  }

                  for(int unit = 0; unit < this.units.length; ++unit) {
                     if (!this.units[unit].autoAnimate) {
                        this.actorIndex = unit;
                        this.actionDelay = 10;
                        break;
                     }
                  }
               }
               break;
            case -4:
            case 54:
               // Each facing pairs a stepX with a stepY and an attackOffset in steps of 32: right
               // 96, left 64, down 32, up 0.
               this.units[this.activeIndex].stepX = 0;
               this.units[this.activeIndex].stepY = 4;
               this.attackOffset = 96;
               break;
            case -3:
            case 52:
               this.units[this.activeIndex].stepX = 1;
               this.units[this.activeIndex].stepY = 3;
               this.attackOffset = 64;
               break;
            case -2:
            case 56:
               this.units[this.activeIndex].stepX = 2;
               this.units[this.activeIndex].stepY = 2;
               this.attackOffset = 32;
               break;
            case -1:
            case 50:
               this.units[this.activeIndex].stepX = 3;
               this.units[this.activeIndex].stepY = 1;
               this.attackOffset = 0;
            }
            break;
         case 11:
            switch(keyCode) {
            case -5:
            case 53:
               this.units[this.activeIndex].reversed = true;
               this.units[this.activeIndex].maxFrame = (this.units[this.activeIndex].getX() + this.offsetX) / 16;
               this.units[this.activeIndex].frameOffset = (this.units[this.activeIndex].getY() + this.offsetY) / 16;
               if (this.units[this.activeIndex].reversed) {
                  switch(this.frameDelays[this.units[this.activeIndex].speed]) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                     // Skill checks read the selection through units[0].speed, while the selection
                     // is written to the active unit.
                     switch(Assets.skillTypes[0][this.frameDelays[this.units[0].speed]]) {
                     case 0:
                     case 1:
                     case 2:
                        // Casting a skill needs at least 2 energy; with less the key does nothing.
                        if (this.player.energy >= 2) {
                           this.busy = this.beginSkillOne();
                        }
                     }
                     break;
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                     switch(Assets.skillTypes[this.itemLevels[0]][this.frameDelays[this.units[0].speed]]) {
                     case 0:
                     case 1:
                     case 2:
                        if (this.player.energy >= 2) {
                           this.busy = this.beginSkillTwo();
                        }
                     }
                  }
               }
               break;
            case -4:
            case -2:
            case 54:
            case 56:
               ++this.killCount;
               // The visible list shows two rows: the cursor stays at row 0 or 1 and the list
               // scrolls by menuOffset past that.
               if (this.killCount >= this.labels.length || this.killCount > 1) {
                  --this.killCount;
                  if (this.menuOffset < this.labels.length - 2) {
                     ++this.menuOffset;
                  }
               }

               // The selected skill is the cursor row plus the scroll offset.
               this.units[this.activeIndex].speed = this.killCount + this.menuOffset;
               this.animTimer = 0;
               this.frameIndex = this.frameDelays[this.units[0].speed];
               break;
            case -3:
            case -1:
            case 50:
            case 52:
               --this.killCount;
               if (this.killCount < 0) {
                  this.killCount = 0;
                  --this.menuOffset;
                  if (this.menuOffset < 0) {
                     this.menuOffset = 0;
                  }
               }

               this.units[this.activeIndex].speed = this.killCount + this.menuOffset;
               this.armor = 8;
               this.frameIndex = this.frameDelays[this.units[0].speed];
               break;
            case -7:
               this.resetLevel();
               this.moving = false;
               this.units[this.activeIndex].reversed = false;
               if (this.labels.length > 0) {
                  this.frameIndex = this.frameDelays[this.units[0].speed];
               }
            }
         }

         if (this.dying) {
            switch(keyCode) {
            case -7:
               // Back leaves the death prompt unless it is in state 3.
               if (this.activateState != 3) {
                  this.startDeathAnimation();
               }
               break;
            case -6:
               if (this.activateState == 0) {
                  // The death prompt cycles activateState; a nonzero third key byte skips state 1
                  // and goes straight to state 5.
                  if (GameSettings.keyBytes[2] > 0) {
                     this.activateState = 5;
                  } else {
                     this.activateState = 1;
                  }
               } else if (this.activateState == 1) {
                  this.bonusPending = true;
                  this.activateState = 2;
               } else if (this.activateState == 3) {
                  this.player.hp = this.player.maxHp;
                  this.player.energy = 3;
                  this.actionDelay = 17;
                  this.holdTime = 0;
                  this.activateState = 0;
                  this.dying = false;
                  GameSettings.keyBytes[2] = 0;
                  RecordStoreAccess.writeRecord(1, GameSettings.keyBytes);
               } else if (this.activateState == 4) {
                  this.activateState = 0;
               } else if (this.activateState == 5) {
                  this.bonusPending = true;
                  this.activateState = 2;
               }
            }
         }

      }
   }

   /**
    * Loads the effect image from skill1, skill2 or skill3 by item level, using the selected skill
    * number plus one as the file name; for example skill index 0 loads 1.png.
    */
   private boolean beginSkillOne() {
      this.backBuffer = null;
      switch(this.itemLevels[0]) {
      case 0:
         this.backBuffer = GraphicsUtil.loadImage("/skill1/" + (this.frameDelays[this.units[0].speed] + 1) + ".png");
         break;
      case 1:
         this.backBuffer = GraphicsUtil.loadImage("/skill2/" + (this.frameDelays[this.units[0].speed] + 1) + ".png");
         break;
      case 2:
         this.backBuffer = GraphicsUtil.loadImage("/skill3/" + (this.frameDelays[this.units[0].speed] + 1) + ".png");
      }

      this.mode = 18;
      this.actionDelay = 21;
      this.animX = 0;
      this.animFrames = 0;
      this.nextStateCode = -1;
      this.skillApplied = false;
      // frameCounter is reset so the five-frame check on confirm starts counting again.
      this.frameCounter = 0;
      return true;
   }

   private boolean beginSkillTwo() {
      this.backBuffer = null;
      switch(this.itemLevels[0]) {
      case 0:
         this.backBuffer = GraphicsUtil.loadImage("/skill1/" + (this.frameDelays[this.units[0].speed] + 1) + ".png");
         break;
      case 1:
         this.backBuffer = GraphicsUtil.loadImage("/skill2/" + (this.frameDelays[this.units[0].speed] + 1) + ".png");
         break;
      case 2:
         this.backBuffer = GraphicsUtil.loadImage("/skill3/" + (this.frameDelays[this.units[0].speed] + 1) + ".png");
      }

      // Unlike skill one, this opens the direction-picking state 1 before the skill fires.
      this.nextStateCode = 1;
      this.actionDelay = 12;
      this.animX = 0;
      // The first unit's facing is saved so Back can restore it.
      this.savedDirection = this.units[0].stepX;
      this.frameCounter = 0;
      return true;
   }

   private boolean beginDefend() {
      this.backBuffer = null;
      this.backBuffer = GraphicsUtil.loadImage("/zhandou1/fangyu.png");
      this.units[this.activeIndex].maxFrame = (this.units[this.activeIndex].getX() + this.offsetX) / 16;
      this.units[this.activeIndex].frameOffset = (this.units[this.activeIndex].getY() + this.offsetY) / 16;
      // Defending adds 2 energy and caps it at 8, so at 7 it becomes 8.
      this.player.energy += 2;
      if (this.player.energy >= 8) {
         this.player.energy = 8;
      }

      this.actionDelay = 28;
      // Setting both stopped and finished ends this unit's action for the turn.
      this.units[this.activeIndex].stopped = true;
      this.units[this.activeIndex].finished = true;
      this.mode = -1;
      this.nextStateCode = -1;
      return true;
   }
}
