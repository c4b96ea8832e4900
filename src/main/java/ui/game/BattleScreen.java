package ui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {

    public Graphics graphics = null;
    private int moveStep = 8;
    private int animFrames2 = 4;
    private int savedDirection;
    private int moveCounter;
    private boolean busy = false;
    private LevelData eventHandler = null;
    private Hero player = null;
    private NodeList openQueue = new NodeList();
    private MapNode headerPanel = null;
    private MapNode current = null;
    private MapNode closedList = null;
    private MapNode currentNode = null;
    private MapNode currentNode2 = null;
    private MapNode cursorNode = null;
    private elements.AnimatedSprite[] units = null;
    private elements.AnimatedSprite[] enemies = null;
    int menuOffset = 0;

    int offsetX = 2;
    int offsetY = 16;

    int actorIndex;
    int cratesPlaced;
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
    int enemyIndex;
    int[] path;
    int enemyCount;
    int countdown;
    int[] itemQueue;
    int kills;
    int hits;
    int deathCount;
    int coinCount;
    int activeCrate;
    int[][] enemyStats;
    int layerSize;
    int bonusTotal;
    int ammo;
    int[][] unitStats = new int[][]{
        {50, 0, 30, 10, 80, 4, 2, 0},
        {100, 0, 40, 12, 50, 4, 4, 1},
        {150, 150, 50, 15, 30, 4, 6, 2}};
    int arrived = 1;
    int[] costs;
    int[][] grid;
    boolean resolved;
    int[][] collisionMap = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0},
    {-1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1},
    {-1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1,
     -1, -1, 0, -1, -1, 0, -1, 1, 0, 1, 0, -1, 1, -1, 1, 0, 0, 1, 1, 1},
    {-1, 0, 1, 0, 0, -1, 0, 1},
    {-1, 1, -1, -1, 1, 1, 1, -1},
    {0, -2, 0, -1, 0, 2, 0, 1, -2, 0, -1, 0, 1, 0, 2, 0},
    {0, -1, 0, 1, -1, 0, 1, 0}};
    int[][] diagOffsets = new int[][]{
        {0, 0}, {0, 0}, {0, 0}, {0, 0},
        {0, -2, -1, -1, 0, -1, 1, -1, -1, 1, 0, 1, 1, 1, 0, 2,
         -1, -1, -2, 0, -1, 0, -1, 1, 1, -1, 1, 0, 2, 0, 1, 1},
        {-1, -2, 0, -2, 1, -2, 0, -1, 0, 1, -1, 2, 0, 2, 1, 2,
         -1, 0, -2, -1, -2, 0, -2, 1, 1, 0, 2, -1, 2, 0, 2, 1},
        {0, -3, -1, -2, 1, -2, 0, -1, 0, 1, -1, 2, 1, 2, 0, 3,
         -2, -1, -1, 0, -3, 0, -2, 1, 2, -1, 1, 0, 3, 0, 2, 1},

        {-2, -3, 0, -3, 2, -3, -1, -2, 0, -2, 1, -2,
         0, -1, 0, 1, -1, 2, 0, 2, 1, 2, -2, 3,
         0, 3, 2, 3, -2, -1, -1, 0, -2, 0, -2, 1,
         -3, -2, -3, 0, -3, 2, 1, 0, 2, -1, 2, 0,
         2, 1, 3, -2, 3, 0, 3, 2},
        {-2, -2, 0, -2, 2, -2, -2, 0, 2, 0, -2, 2, 0, 2, 2, 2},
        {0, -2, -1, -1, 1, -1, -2, 0, 2, 0, -1, 1, 1, 1, 0, 2}
    };
    int[][] itemMap = new int[][]{
        {0, 0}, {0, 0}, {0, 0}, {0, 0},
        {-2, -2, 0, -2, 2, -2, -1, -1, 0, -1, 1, -1, -2, 0, -1, 0, 1, 0, 2, 0,
            -1, 1, 0, 1, 1, 1, -2, 2, 0, 2, 2, 2},
        {0, -2, 0, -1, -2, 0, -1, 0, 1, 0, 2, 0, 0, 2, 0, 1},
        {-2, -2, -1, -1, 1, -1, 2, -2, -2, 2, -1, 1, 1, 1, 2, 2},
        {-2, -2, -1, -2, 0, -2, 1, -2, 2, -2, -2, -1, 2, -1, -2, 0,
         2, 0, -2, 1, 2, 1, -2, 2, -1, 2, 0, 2, 1, 2, 2, 2},
        {0, -3, -1, -2, 0, -2, 1, -2, 0, -1, 0, 1, -1, 2, 0, 2,
         1, 2, 0, 3, -2, -1, -1, 0, -2, 0, -3, 0, -2, 1, 2, -1,
         1, 0, 2, 0, 3, 0, 2, 1},
        {0, -3, 0, -2, 0, -1, 0, 3, 0, 2, 0, 1,
         -3, 0, -2, 0, -1, 0, 3, 0, 2, 0, 1, 0}
    };
    int[] cellsOne = new int[]{0, 0, 0, 0, 0, 1, 0, 0, 1, 1};
    int[] cellsTwo = new int[]{0, 0, 0, 0, 1, 1, 1, 1, 0, 0};
    int[] cellsThree = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1};
    int frameIndex = 0;
    int lastTile = 0;
    int animating;
    int fireDelay;
    int jumpHeight;
    int gravity;
    int activeIndex;
    int actionFlag = 0;
    int retries = 0;
    boolean[] defeated = null;
    public int cursorPos = 0;
    private String[] labels = null;
    private int[] frameDelays = null;
    int[] itemLevels;
    int cursorX;
    int cursorY;
    int[] cooldowns;
    int[] enemyFrame;
    private int cameraX = 0;
    private int cameraY = 0;
    static short[][] collisionMap2 = null;
    static short[][] collisionMap3 = null;
    private int[][] bgTilesA;
    private int[][] heroAnims;
    private int[][] animIndexA = new int[][]{
        {1, 2, 3, 4, 0},
        {6, 7, 8, 9, 5},
        {11, 12, 13, 14, 10},
        {16, 17, 18, 19, 15}
    };
    private int[][] animIndexB = new int[][]{
        {1, 2, 3, 4, 0},
        {6, 7, 8, 9, 5},
        {11, 12, 13, 14, 10},
        {16, 17, 18, 19, 15}
    };
    Game game = null;
    private int bonusBase2;
    private int bonusBase1;
    int spawnRow;
    int spawnCol;
    private static Image[] images = null;

    private int nextStateCode = 3;
    int mode = 3;
    int armor = 0;
    int animTimer = 8;
    int hudX = 0;
    int cameraScale = 256;
    int jumpTimer;
    int decayRate;
    int attackOffset = 32;
    boolean isExtended = false;
    int panelOffsetX = 32;
    int gravityPull = -30;
    int boardOffsetX = 27;
    int boardOffsetY = 10; 
    
    private static Image digitsImage = null; 
    private static Image barImage = null;
    private static Image coinImage = null;
    private Image backBuffer;
    private Image buffer;
    public int actionDelay = 3;
    private int holdTime;
    private int blinkOffset;
    private boolean busyA;
    private boolean busyB;
    private int frameCounter;   
    int lockedBlocks; 
    int scrollMargin = 16;
    int animX = 0;
    int animFrames = 0;

    /**
     * Builds one battle: derives blocking grids from the map, creates unitCount hero sprites, then
     * sets up enemies by control.Session.levelIndex. Needs Game.hero and the static images array
     * set beforehand, and a map with at least one row.
     */
    public BattleScreen(Game game, int unitCount, int levelChoice,
            int maxLevel, Graphics tempGraphics) {
        // Result is discarded; only the leading character of the version is parsed.
        Integer.parseInt(control.Session.versionText.substring(0, 1));
        cameraY2 = 0;
        path = null;
        enemyCount = 0;
        countdown = 0;
        itemQueue = null;
        kills = 0;
        hits = 0;
        deathCount = 0;
        coinCount = 0;
        activeCrate = 0;
        enemyStats = null;
        layerSize = 0;
        this.game = game;
        graphics = tempGraphics;
        player = null;
        player = Game.hero;
        collisionMap3 = null;
        // Both grids match the map's rows and columns exactly. collisionMap3 later also records
        // occupants, while collisionMap2 keeps only terrain.
        collisionMap3 = new short[game.map.tiles.length][game.map.tiles[0].length];
        collisionMap2 = null;
        collisionMap2 = new short[game.map.tiles.length][game.map.tiles[0].length];
        // Tiles 1..30 and 61 and above block movement.
        for (int row = 0; row < game.map.tiles.length; row++) {
            for (int col = 0; col < game.map.tiles[0].length; col++) {
                // Tile 0 and tiles 31..60 are passable. For example, 15 and 70 block while 0 and
                // 45 do not.
                if (game.map.tiles[row][col] > 0
                        && (game.map.tiles[row][col] <= 30 || game.map.tiles[row][col] >= 61)) {
                    collisionMap3[row][col] = 1;
                    collisionMap2[row][col] = 1;
                } else {
                    collisionMap3[row][col] = 0;
                    collisionMap2[row][col] = 0;
                }
            }
        }
        player.state = 3;
        heroAnims = null;
        heroAnims = new int[animIndexA.length][animIndexA[0].length];
        // The newly allocated array is replaced at once, so heroAnims shares animIndexA's rows;
        // any change to one changes the other.
        heroAnims = animIndexA;
        units = null;
        units = new elements.AnimatedSprite[unitCount];
        for (int index2 = 0; index2 < units.length; index2++) {
            // Every unit uses the hero image with 20x32 frames, matching the enemy sprites.
            units[index2] = new elements.AnimatedSprite(game.heroImage, 20, 32);
        }
        labels = null;
        frameDelays = null;
        labels = new String[maxLevel];
        frameDelays = new int[maxLevel];
        itemLevels = null;
        itemLevels = new int[unitCount];
        // Labels and frame delays are filled only for a single unit. With more units they stay
        // null entries and zeros, and itemLevels keeps 0s.
        if (unitCount == 1) {
            for (int index2 = 0; index2 < labels.length; index2++) {
                // levelChoice picks the row in both tables, and labelIndices decides which
                // labelTexts entry each slot gets.
                frameDelays[index2] = tools.Tables.labelIndices[levelChoice][index2];
                labels[index2] = tools.Tables.labelTexts[levelChoice][frameDelays[index2]];
            }
            itemLevels[0] = levelChoice;
        }
        // Reads units[0], so unitCount must be at least 1 when maxLevel is positive. A speed of
        // maxLevel or more is out of range for frameDelays.
        if (maxLevel > 0) {
            frameIndex = frameDelays[units[0].speed];
        }
        enemies = null;
        cooldowns = null;
        enemyFrame = null;
        enemyStats = null;
        defeated = null;
        // Occupied cells are marked 3 for units and 2 for enemies.
        switch (control.Session.levelIndex) {
            case 3:
                enemies = new elements.AnimatedSprite[1]; 
                cooldowns = new int[enemies.length];
                enemyFrame = new int[enemies.length];
                // Each enemy gets a stat row as wide as unitStats rows, 8 values, so the same
                // indices apply to units and enemies.
                enemyStats = new int[enemies.length][unitStats[0].length];
                defeated = new boolean[enemies.length];
                for (int iic = 0; iic < enemies.length; iic++) {
                    // Stats scale linearly with hero level. At level 4, indices 0 and 2 are both
                    // 60 and index 3 is 9.
                    enemyStats[iic][0] = player.level * 15; 
                    // Index 1 starts equal to index 0, and every level case repeats this.
                    enemyStats[iic][1] = enemyStats[iic][0];
                    enemyStats[iic][2] = player.level * 15;
                    enemyStats[iic][3] =player.level + 5;
                    enemyStats[iic][4] = 0;
                    enemyStats[iic][5] = 4;
                    enemyStats[iic][6] = 4;
                    enemyStats[iic][7] = 0;
                }
                // images[5] must already be loaded, since the array is static and is not filled in
                // this constructor.
                enemies[0] = new elements.AnimatedSprite(images[5], 20, 32);
                enemies[0].setSequence(animIndexB[1]);
                // Starting at the last entry of row 1 shows frame 5, the frame that row wraps back
                // to.
                enemies[0].setSequenceIndex(
                        animIndexB[1].length - 1);
                for (int i3 = 0; i3 < units.length; i3++) {
                    // findSpawn() sets spawnRow and spawnCol. Each unit is marked in collisionMap3
                    // before the next call, so later calls see earlier occupants.
                    findSpawn();
                    cursorX = spawnCol * 16;
                    cursorY = spawnRow * 16;
                    // The sprite's top-left is offset from its cell: 2 pixels left and one cell
                    // up, so a 32-pixel-tall sprite stands on the cell. For example, cell (row 5,
                    // col 7) gives x 110 and y 64.
                    units[i3].setPosition(spawnCol * 16
                            - offsetX, spawnRow * 16 - 16);
                    units[i3].setSequence(heroAnims[1]);
                    units[i3].setSequenceIndex(
                            heroAnims[1].length - 1);
                    // Converts back from the pixel position to the cell. With the example above,
                    // (64+16)/16 = 5 and (110+2)/16 = 7, so the same cell gets value 3.
                    collisionMap3[(units[i3].getY() + 16) / 16][(units[i3].getX() + offsetX) / 16] = 3;
                    initLayer(i3);
                }
                // Scrolls to the first unit's cell plus one in each axis.
                game.map.scrollTo((units[0].getX() + offsetX)
                        / 16 + 1, (units[0].getY() + 16) / 16 + 1);
                // The camera starts from the first unit's frameStep and frameDelay, so units[0]
                // must exist.
                cameraX = units[0].frameStep;
                cameraY = units[0].frameDelay;
                for (int k = 0; k < enemies.length; k++) {
                    // Enemies are placed after all units and the scroll, so their spawns skip
                    // cells already marked 3.
                    findSpawn();
                    enemies[k].setPosition(spawnCol * 16
                            - offsetX, spawnRow * 16 - 16);
                    collisionMap3[(enemies[k].getY() + 16) / 16][(enemies[k].getX() + offsetX) / 16] = 2;
                    clampBoxCamera(k);
                }
                break;
            case 10: 
                enemies = new elements.AnimatedSprite[1];
                cooldowns = new int[enemies.length];
                enemyFrame = new int[enemies.length];
                enemyStats = new int[enemies.length][unitStats[0].length];
                defeated = new boolean[enemies.length];
                for (int iic = 0; iic < enemies.length; iic++) {
                    // Integer math, truncating at the end. At level 4 this gives 4*31*13*2/10 =
                    // 322; index 2 is 5*15*15*2/10 = 225.
                    enemyStats[iic][0] = player.level * 31 * 13 * 2 / 10; 
                    enemyStats[iic][1] = enemyStats[iic][0];
                    // This case alone scales index 2 from level + 1, so it is non-zero even at
                    // level 0.
                    enemyStats[iic][2] = (player.level + 1) * 15 * 15 * 2 / 10; 
                    enemyStats[iic][3] =player.level + 50;
                    enemyStats[iic][4] = 0;
                    enemyStats[iic][5] = 4;
                    enemyStats[iic][6] = 6;
                    enemyStats[iic][7] = 2;
                }
                enemies[0] = new elements.AnimatedSprite(images[5], 20, 32);
                enemies[0].setSequence(animIndexB[1]);
                enemies[0].setSequenceIndex(
                        animIndexB[1].length - 1);
                for (int i3 = 0; i3 < units.length; i3++) {
                    findSpawn();
                    cursorX = spawnCol * 16;
                    cursorY = spawnRow * 16;
                    units[i3].setPosition(spawnCol * 16
                            - offsetX, spawnRow * 16 - 16);
                    units[i3].setSequence(heroAnims[1]);
                    units[i3].setSequenceIndex(
                            heroAnims[1].length - 1);
                    collisionMap3[(units[i3].getY() + 16) / 16][(units[i3].getX() + offsetX) / 16] = 3;
                    initLayer(i3);
                }
                game.map.scrollTo((units[0].getX() + offsetX)
                        / 16 + 1, (units[0].getY() + 16) / 16 + 1);
                cameraX = units[0].frameStep;
                cameraY = units[0].frameDelay;
                for (int iic  = 0; iic < enemies.length; iic ++) {
                    findSpawn();
                    enemies[iic ].setPosition(spawnCol * 16
                            - offsetX, spawnRow * 16 - 16);
                    collisionMap3[(enemies[iic ].getY() + 16) / 16][(enemies[iic ].getX() + offsetX) / 16] = 2;
                    clampBoxCamera(iic);
                }
                break;
                 case 15: 
                // Enemies are created only when playCount is 1 or 3. For any other count, enemies
                // stays null and the enemy loop below fails on enemies.length.
                if(control.Session.playCount == 1)
                {
                    enemies = new elements.AnimatedSprite[3]; 
                    cooldowns = new int[enemies.length];
                    enemyFrame = new int[enemies.length];
                    enemyStats = new int[enemies.length][unitStats[0].length];
                    defeated = new boolean[enemies.length];
                    for (int iic = 0; iic < enemies.length; iic++) {
                        enemyStats[iic][0] = player.level * 31 * 13 * 2 / 10; 
                        enemyStats[iic][1] = enemyStats[iic][0];
                        enemyStats[iic][2] = player.level * 15 * 13 * 2 / 10; 
                        enemyStats[iic][3] =player.level + 2;
                        enemyStats[iic][4] = 0;
                        enemyStats[iic][5] = 4;
                        enemyStats[iic][6] = 6;
                        enemyStats[iic][7] = 1;
                    }
                    enemies[0] = new elements.AnimatedSprite(images[5], 20, 32);
                    enemies[0].setSequence(animIndexB[1]);
                    enemies[0].setSequenceIndex(
                            animIndexB[1].length - 1);

                    // The second and third enemies use images[16], which must be loaded along with
                    // images[5].
                    enemies[1] = new elements.AnimatedSprite(images[16], 20, 32);
                    enemies[1].setSequence(animIndexB[1]);
                    enemies[1].setSequenceIndex(
                            animIndexB[1].length - 1);

                    enemies[2] = new elements.AnimatedSprite(images[16], 20, 32);
                    enemies[2].setSequence(animIndexB[1]);
                    enemies[2].setSequenceIndex(
                            animIndexB[1].length - 1);
                }
                else if(control.Session.playCount == 3)
                {
                    enemies = new elements.AnimatedSprite[1]; 
                    cooldowns = new int[enemies.length];
                    enemyFrame = new int[enemies.length];
                    enemyStats = new int[enemies.length][unitStats[0].length];
                    defeated = new boolean[enemies.length];
                    for (int iic = 0; iic < enemies.length; iic++) {
                        // Uses factor 17 instead of 13. At level 4, index 0 is 421 and index 2 is
                        // 204.
                        enemyStats[iic][0] = player.level * 31 * 17 * 2 / 10; 
                        enemyStats[iic][1] = enemyStats[iic][0];
                        enemyStats[iic][2] = player.level * 15 * 17 * 2 / 10; 
                        enemyStats[iic][3] =player.level + 50;
                        enemyStats[iic][4] = 0;
                        enemyStats[iic][5] = 4;
                        enemyStats[iic][6] = 6;
                        enemyStats[iic][7] = 2;
                        // This branch creates each sprite inside the stat loop, unlike the others,
                        // which build enemies[0] afterwards.
                        enemies[iic] = new elements.AnimatedSprite(images[5], 20, 32);
                        enemies[iic].setSequence(animIndexB[1]);
                        enemies[iic].setSequenceIndex(
                                animIndexB[1].length - 1);
                    }
                }
                for (int i3 = 0; i3 < units.length; i3++) {
                    findSpawn();
                    cursorX = spawnCol * 16;
                    cursorY = spawnRow * 16;
                    units[i3].setPosition(spawnCol * 16
                            - offsetX, spawnRow * 16 - 16);
                    units[i3].setSequence(heroAnims[1]);
                    units[i3].setSequenceIndex(
                            heroAnims[1].length - 1);
                    collisionMap3[(units[i3].getY() + 16) / 16][(units[i3].getX() + offsetX) / 16] = 3;
                    initLayer(i3);
                }
                game.map.scrollTo((units[0].getX() + offsetX)
                        / 16 + 1, (units[0].getY() + 16) / 16 + 1);
                cameraX = units[0].frameStep;
                cameraY = units[0].frameDelay;
                for (int k = 0; k < enemies.length; k++) {
                    findSpawn();
                    enemies[k].setPosition(spawnCol * 16
                            - offsetX, spawnRow * 16 - 16);
                    collisionMap3[(enemies[k].getY() + 16) / 16][(enemies[k].getX() + offsetX) / 16] = 2;
                    clampBoxCamera(k); 
                } 
                break;
            case 16:
                // The enemy battle is built only once per pending flag. The flag is cleared before
                // the break, so later entries to this level fall through to initUnits().
                if(Game.enemyPending == true){
                enemies = new elements.AnimatedSprite[1]; 
                cooldowns = new int[enemies.length];
                enemyFrame = new int[enemies.length];
                enemyStats = new int[enemies.length][unitStats[0].length];
                defeated = new boolean[enemies.length];
                for (int iic = 0; iic < enemies.length; iic++) { 
                    enemyStats[iic][0] = player.level * 31 * 13 * 2 / 10; 
                    enemyStats[iic][1] = enemyStats[iic][0];
                    enemyStats[iic][2] = player.level * 15 * 13 * 2 / 10; 
                    enemyStats[iic][3] =player.level + 2;
                    enemyStats[iic][4] = 0;
                    enemyStats[iic][5] = 4;
                    enemyStats[iic][6] = 6;
                    enemyStats[iic][7] = 1;
                }
                enemies[0] = new elements.AnimatedSprite(images[5], 20, 32);
                enemies[0].setSequence(animIndexB[1]);
                enemies[0].setSequenceIndex(
                        animIndexB[1].length - 1); 
                for (int i3 = 0; i3 < units.length; i3++) {
                    findSpawn();
                    cursorX = spawnCol * 16;
                    cursorY = spawnRow * 16;
                    units[i3].setPosition(spawnCol * 16
                            - offsetX, spawnRow * 16 - 16);
                    units[i3].setSequence(heroAnims[1]);
                    units[i3].setSequenceIndex(
                            heroAnims[1].length - 1);
                    collisionMap3[(units[i3].getY() + 16) / 16][(units[i3].getX() + offsetX) / 16] = 3;
                    initLayer(i3);
                }
                game.map.scrollTo((units[0].getX() + offsetX)
                        / 16 + 1, (units[0].getY() + 16) / 16 + 1);
                cameraX = units[0].frameStep;
                cameraY = units[0].frameDelay;
                for (int ic = 0; ic < enemies.length; ic++) {
                    findSpawn();
                    enemies[ic].setPosition(spawnCol * 16
                            - offsetX, spawnRow * 16 - 16);
                    collisionMap3[(enemies[ic].getY() + 16) / 16][(enemies[ic].getX() + offsetX) / 16] = 2;
                    clampBoxCamera(ic);
                } 
                    Game.enemyPending = false;
                break;
                }
                initUnits();
                break;
            case 21: 
                enemies = new elements.AnimatedSprite[1]; 
                cooldowns = new int[enemies.length];
                enemyFrame = new int[enemies.length];
                enemyStats = new int[enemies.length][unitStats[0].length];
                defeated = new boolean[enemies.length];
                for (int iic = 0; iic < enemies.length; iic++) {
                    // Factor 15 puts level 21's stats between those of levels 10 and 15. At level
                    // 4, index 0 is 372 and index 2 is 270.
                    enemyStats[iic][0] = player.level * 31 * 15 * 2 / 10; 
                    enemyStats[iic][1] = enemyStats[iic][0];
                    enemyStats[iic][2] = player.level * 15 * 15 * 2 / 10; 
                    enemyStats[iic][3] =player.level + 2;
                    enemyStats[iic][4] = 0;
                    enemyStats[iic][5] = 4;
                    enemyStats[iic][6] = 6;
                    enemyStats[iic][7] = 2;
                }
                enemies[0] = new elements.AnimatedSprite(images[5], 20, 32);
                enemies[0].setSequence(animIndexB[1]);
                enemies[0].setSequenceIndex(
                        animIndexB[1].length - 1);
                for (int i3 = 0; i3 < units.length; i3++) {
                    findSpawn();
                    cursorX = spawnCol * 16;
                    cursorY = spawnRow * 16;
                    units[i3].setPosition(spawnCol * 16
                            - offsetX, spawnRow * 16 - 16);
                    units[i3].setSequence(heroAnims[1]);
                    units[i3].setSequenceIndex(
                            heroAnims[1].length - 1);
                    collisionMap3[(units[i3].getY() + 16) / 16][(units[i3].getX() + offsetX) / 16] = 3;
                    initLayer(i3);
                }
                game.map.scrollTo((units[0].getX() + offsetX)
                        / 16 + 1, (units[0].getY() + 16) / 16 + 1);
                cameraX = units[0].frameStep;
                cameraY = units[0].frameDelay;
                for (int ic = 0; ic < enemies.length; ic++) {
                    findSpawn();
                    enemies[ic].setPosition(spawnCol * 16
                            - offsetX, spawnRow * 16 - 16);
                    collisionMap3[(enemies[ic].getY() + 16) / 16][(enemies[ic].getX() + offsetX) / 16] = 2;
                    clampBoxCamera(ic); 
                } 
                break;
            default: 
                initUnits();
                break;
        }
        // The Movement instance is not kept; only its constructor runs.
        new Movement();
        renderHud(tools.Tables.hudMode);
        // Value 256 is used when scrollMode is 1 or the first unit's top is within 144 pixels of
        // the scroll line; otherwise it is 0.
        cameraScale = game.scrollMode == 1 || (units[0].getY()
                - game.map.getScrollY()) <= 144 ? 256 : 0;
        // Records the hero's bonuses at battle start, as baselines for comparison later.
        bonusBase2 = player.bonusSecondary;
        bonusBase1 = player.bonusPrimary;
    }
}
